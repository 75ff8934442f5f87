/*
 * Plays short status sounds through a SoundPool whose eight clips are loaded once in the
 * constructor and looked up by index 0 to 7. Each play is gated by a per-clip enable bit in sound,
 * read from the private "sound" preferences. Its loudness follows the media stream volume, scaled
 * by the step chosen with setvolume. Close releases the pool and must be the last call.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.rendavio.R;

import java.util.HashMap;

//播放声音（用于状态显示）
public class Sound
{
	/**
	 * Maps clip index 0..7 to the sample id that SoundPool.load returns; play passes that sample
	 * id on.
	 */
	private HashMap<Integer, Integer> soundmap = new HashMap<Integer, Integer>();
	private AudioManager mAudioManager;
	private float volume = 1.0f;
	/**
	 * Ten volume steps that setvolume picks by index, so index 4 gives 0.5.
	 */
	protected final static float dv[] = {0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f};
	/**
	 * Bit n enables clip n; the default 0xff enables all eight clips.
	 */
	public int sound = 0xff;
	private SoundPool soundpool;//完成声音播放

	public Sound(Context cont)
	{
		// Up to nine streams may play at once on the music stream.
		soundpool = new SoundPool(9, AudioManager.STREAM_MUSIC, 0);
		soundmap.put(0, soundpool.load(cont, R.raw.unlock, 1));
		soundmap.put(1, soundpool.load(cont, R.raw.lock, 1));
		soundmap.put(2, soundpool.load(cont, R.raw.start, 1));
		soundmap.put(3, soundpool.load(cont, R.raw.stop, 1));
		soundmap.put(4, soundpool.load(cont, R.raw.finde, 1));
		soundmap.put(5, soundpool.load(cont, R.raw.connet, 1));
		soundmap.put(6, soundpool.load(cont, R.raw.disconnet, 1));
		soundmap.put(7, soundpool.load(cont, R.raw.key, 1));
		mAudioManager = (AudioManager) cont.getSystemService(Context.AUDIO_SERVICE);
		SharedPreferences sf = cont.getSharedPreferences("sound", Context.MODE_PRIVATE);
		sound = sf.getInt("sound", 0xff);
	}

	public void setvolume(int v)
	{
		// Indexes above 9 are clamped to 9, full volume; for example setvolume(15) gives 1.0.
		v = (v > dv.length - 1) ? dv.length - 1 : v;
		volume = dv[v];
	}

	
    /**
     * info : 声音播放
     * @param id 声音的id
     */
	public void play(int id)
	{
		// Checks the caller's id bit before the clamp below, so an id of 8 needs bit 8 set even
		// though it then plays clip 7.
		if((sound & (1 << id)) == 0)return;
		int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Follows the media stream level, e.g. 7 of 15 gives about 0.47, scaled by the setvolume level.
		float level = volume * currentVolume / (float)maxVolume;
		Log.d("aabbcc","max :"+maxVolume+" current :"+currentVolume);
		Log.d("aabbccdd",level+"");
		// Out-of-range ids fall back to the last clip, index 7.
		id = (id >= soundmap.size()) ? soundmap.size() - 1 : id;
		// Same level for left and right, priority 0, no loop, normal rate.
		soundpool.play(soundmap.get(id), level, level, 0, 0, 1.0f);
	}

	public void Close()
	{
		soundpool.release();
		// After this the pool is null, so play must not be called again.
		soundpool = null;
	}
}
