/*
 * Runs the car's Bluetooth LE link as a bound Android service. It scans for or reconnects to the
 * paired car, sets up GATT notifications and runs a challenge-response login, then builds and
 * writes command frames to the car. Outgoing frames share the layout group byte, subtype byte and
 * a big-endian serial_cnt in bytes 2 and 3. Replies reach Ble_Resp through
 * onCharacteristicChanged. Ble_Resp decodes them, stores the results on CtrApp and in
 * SharedPreferences, and announces them as STATECHANG broadcasts. After login, the reply handlers
 * queue numbered messages on mhandler that chain the follow-up queries and a 10-second heartbeat.
 * Most methods share the one GATT handle and characteristic chosen by
 * setCharacteristicNotification, so nothing can be sent before service discovery has finished.
 */
package com.rendavio;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.cxx.a3300kt.blesecret;
import com.utils.ACache;
import com.utils.Aes128;
import com.utils.BleScanRecord;
import com.utils.ConvertUtils;
import com.utils.DateUtil;
import com.utils.MD5Utils;
import com.utils.Sound;
import com.utils.State;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothLeService extends Service {
	public static final String STATECHANG = "com.hwj.aod.STATECHANG";
	/** Held by this app alone (signature level): screens register for its broadcasts with it. */
	public static final String STATECHANG_PERMISSION = "com.rendavio.permission.STATECHANG";
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	private ACache cache;
	private CtrApp app;
	private Sound sound = null;
	private byte[] aesdata;
	private Aes128 aes_128 = new Aes128();
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	public BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	/**
	 * Set from byte 0 of every 20-byte frame that recdatahandle receives.
	 */
	public int phonerecrssi;
	/**
	 * Written only by writerssi. Nothing in this class reads it back.
	 */
	private int saverssi = -50;
	private int resetBlecount;
	private int rssidaley;
	/**
	 * Holds the bytes of the address last passed to connect, as parsed by ConvertUtils.hex2Bytes.
	 */
	private byte[] deviceaddr = new byte[6];
	/**
	 * Holds the phone adapter's own address, set in initialize. recdatahandle compares decrypted
	 * frames against it.
	 */
	private byte[] bluetoothaddr = new byte[6];
	/**
	 * randatanew and randataold keep the newest and the previous 8-byte random block taken from
	 * accepted 0xCA frames.
	 */
	private byte[] randatanew = new byte[8];
	private byte[] randataold = new byte[8];
	/**
	 * Updated by onReadRemoteRssi and returned by readrssi.
	 */
	public int temprssi;
	/**
	 * The 16-byte key given to aes_128. It is replaced by 0xAC frames or by updatecpyte.
	 */
	private byte[] cryptkey = new byte[16];
	public boolean hand_operation = false;
	public State state;
	OnBleStateChangeListener mOnBleStateChangeListener;
	/**
	 * Set to 2 on a successful GATT connect and to 0 on disconnect. It is static, so every
	 * instance and caller sees one value.
	 */
	public static volatile int isConnect;
	/**
	 * Command codes accepted by Ble_Cmdmsg, which maps each one to a byte pair at buf[4] and
	 * buf[5].
	 */
	public final int CAR_LOCK = 0x01;
	public final int CAR_UNLOCK = 0x02;
	public final int CAR_FIND = 0x03;
	public final int CAR_START = 0x04;
	public final int CAR_UNSTART = 0x05;
	public final int TRUNK = 0x06;
	public final int R_WIN = 0x07;
	public final int D_WIN = 0x08;
	public final int NO_VOICE = 0x09;
	public final int VOICE = 0x0a;

	private static final boolean AUTOCONNECT = false;
	
	/**
	 * Sent in the type-1 auth request. The value "0" makes the request carry four zero bytes. Any
	 * other value is parsed as a long.
	 */
	private String keyid = "0";
	private String nowkey;
	private boolean addcar = false;
	private boolean isScan = false;
	private int unlock_set, lock_set, find_set, trunk_set, rise_set, down_set,acc_set,sound_set,accline_set;
	private int lock_stat, door_stat, win_stat, swin_stat, acc_stat,trunk_stat,hood_stat,alarm_stat;
	/**
	 * Thresholds from a pending sendGradeData(true, …). They are copied into CtrApp's levels only
	 * when the car confirms the set, and -1 means nothing is pending.
	 */
	private float littlecircle = -1, bigcircle = -1;
	private BluetoothDevice device;
	private BluetoothGattCharacteristic characteristic;
	private BluetoothGattCharacteristic characteristic_ota;
	private BluetoothGattCharacteristic characteristic_version;
	/**
	 * The last three addresses decrypted from 0xCA frames, oldest first. recdatahandle accepts a
	 * frame when all three agree.
	 */
	String rBtad0 = "000000000000";
	String rBtad1 = "000000000000";
	String rBtad2 = "000000000000";
	/**
	 * Chosen by setCharacteristicNotification: 0 when service 02f0 exists, 1 for the ffb0 layout.
	 * It picks the auth-request delay path in onServicesDiscovered.
	 */
	int devicetype = 0;
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Trivial accessor pair. writerssi stores into saverssi, but readrssi returns the live
	 * temprssi.
	 */
	public void writerssi(int rssi) {
		saverssi = rssi;
	}

	public int readrssi() {
		return temprssi;
	}
	/**
	 * Main-thread message loop that runs timed steps by number. The auth reply and the 0x84
	 * handlers post most of these codes, usually after first removing any pending copy so that
	 * only one stays queued.
	 */
	Handler mhandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 0 queries the proximity thresholds; the car answers with a 0x84 frame, model 1,
			// item 2.
			case 0:
			sendGradeData(false, 0, 0, false);
				break;
			// Code 1 tears the link down after sendFitCmd(false). It first removes the system bond
			// if app.ble_addr is still bonded, then disconnects and closes the GATT handle.
			case 1: 
				if(connectFromSystemBle(false))
				{
					System.out.println("打印一下===配对未取消");
					unpairDevice(device);
				}
				disconnect();
				setSecretflg(0);
				ble_close();
				break;
			// Codes 2 and 3 call BluetoothDevice.createBond and removeBond through reflection on
			// the last device that connect resolved.
			case 2:
				try {
					Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
					if(createBondMethod!=null && device!=null)
					{
						createBondMethod.invoke(device);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				} 

				break;
			case 3:
				try {
					Method removeBondMethod = BluetoothDevice.class.getMethod("removeBond");
					if(removeBondMethod!=null && device!=null)
					{
						
						removeBondMethod.invoke(device);
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				} 
				break;
			// Codes 4, 5, 8, 9 and 10 send Ble_Authmsg commands 1, 4, 8, 9 and 16. The byte arrays
			// passed here are ignored by those commands.
			case 4:
				Ble_Authmsg(1,"aabbccdd".getBytes());
				break;
			case 5:
				Ble_Authmsg(4,"aabbcc".getBytes());
				break;
			// Code 6 ends the LE scan that starscan began. The scan callback and connect also post
			// it to stop early.
			case 6:
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				isScan=false;
				break;
			// Code 7 starts the heartbeat runnable 500 ms later. Handlers post it again after
			// removing any pending copy, so only one start stays queued.
			case 7:
				mhandler.postDelayed(runnable, 500);
				break;
			case 8:
				Ble_Authmsg(8,"aabbcc".getBytes());
				break;
			case 9:
				Ble_Authmsg(9,"aabbcc".getBytes());
				break;
			case 10:
				Ble_Authmsg(16,"aabbcc".getBytes());
				break;

			default:
				break;
			}
			
		}
	};
	
	/**
	 * Heartbeat that sends Ble_Authmsg 7 every 10 s while secretflg is 1. Once login is lost it
	 * stops and does not reschedule itself.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			if (secretflg==1) {
				Ble_Authmsg(7,"aabbcc".getBytes());
				if (mhandler!=null) {
					mhandler.postDelayed(this, 10*1000);
				}
			}else {
				if (mhandler!=null) {
					mhandler.removeCallbacks(this);
				}
			} 
			 
			
		}
	};

	/**
	 * The listener hears 1 after a successful login and 0 after a real disconnect. Only one
	 * listener is held at a time.
	 */
	public void setOnBleStateChangeListener(OnBleStateChangeListener listener) {
		this.mOnBleStateChangeListener = listener;
	}

	private void notifyListener(int state) {
		if (mOnBleStateChangeListener != null) {
			mOnBleStateChangeListener.onBleStateChange(state);
		}
	}

	/**
	 * Login state: -1 connected but not logged in, 1 logged in, 2 login refused, 3 disconnected, 0
	 * initial or after a teardown.
	 */
	public int getSecretflg() {
		return secretflg;
	}

	public void setSecretflg(int secretflg) {
		this.secretflg = secretflg;
	}
	public String getKeyid() {
		return keyid;
	}
	/**
	 * Only the string is stored. The int argument is just logged.
	 */
	public void setKeyid(String keyid,int key) {
		System.out.println("打印一下这个keyid=="+keyid+"==="+key);
			this.keyid = keyid;
	}

	public boolean getAddcar() {
		return this.addcar;
	}

	public void setAddcar(boolean addcar) {
		this.addcar = addcar;
	}

	/**
	 * Records whether the connected car is in the system's bonded list and returns that result. It
	 * saves the answer as EnableAutoLock in the "login" preferences.
	 */
	private boolean isAutoBleOpen() {
		boolean isopenblelockmodel = false;
		SharedPreferences.Editor edit = getSharedPreferences("login", Context.MODE_PRIVATE)
				.edit();
		if (mBluetoothAdapter != null) {

			// The address last handed to connect is used here, not app.ble_addr.
			String carAddr = mBluetoothDeviceAddress;
			System.out.println("打印一下无感解闭锁地址=====" + carAddr);
			if (!TextUtils.isEmpty(carAddr)) {
				Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter
						.getBondedDevices();

				// The loop stops at the first match and commits true. Each non-match only stages
				// false, which a later match overwrites.
				if (mPairedDevices.size() > 0) {

					for (BluetoothDevice device : mPairedDevices) {

						System.out.println("打印一下无感解闭锁列表地址=====" + device);

						if (carAddr.equals(device.getAddress())) {
							System.out.println("打印一下存的值=====true1");
							edit.putBoolean("EnableAutoLock", true);
							edit.commit();
							isopenblelockmodel = true;
							break;
						} else {
							System.out.println("打印一下存的值=====false1");
							edit.putBoolean("EnableAutoLock", false);
						}
					}

				} else {
					System.out.println("打印一下存的值=====false2");
					edit.putBoolean("EnableAutoLock", false);
				}
			} else {
				System.out.println("打印一下存的值=====false3");
				edit.putBoolean("EnableAutoLock", false);
			}
		}
		// Commits whatever was staged. If the adapter is null, nothing was staged and this stores
		// nothing.
		edit.commit();
		return isopenblelockmodel;
	}

	/**
	 * Handles every notification from the car. A frame that is too short throws an index error,
	 * which the catch below logs and drops.
	 */
	public void Ble_Resp(byte[] data) {
		System.out.println("连接状态shoudao======"+ConvertUtils.byte2HexStr(data));
		try {
			// the first byte selects the response type
			int cmd = data[0] & 0xff;
			Log.e(TAG, "Ble_Resp" + cmd);
			switch (cmd) {
			// For group 0x07, subtype 0x06 only reports that auto-lock is on. Subtypes 0x04 and
			// 0x07 carry a 10-byte UID at bytes 4 to 13, broadcast with nfcstate 2 or 1.
			case 0x07:
				if(data[1] ==0x06){
					broadcastMessage(1, "autolockopen", true, 0, null);
					break;
				}
				byte[] uid = new byte[10];
				System.arraycopy(data, 4, uid, 0, 10);
				if(data[1] ==0x04) {
					broadcastTwoMessage("nfcstate",2,"uid",uid);
				}else if(data[1] ==0x07){
					broadcastTwoMessage("nfcstate",1,"uid",uid);
				}
				break;
			// Record replies to sendCheckRecord. A frame longer than 4 bytes carries one record
			// after the header, sent with data[1] as "arg". A bare header means the list has
			// ended.
			case 0x88:
				if(data.length>4){
					byte[] record = new byte[data.length-4];
					System.arraycopy(data, 4, record, 0, record.length);
					broadcastTwoMessage("arg",data[1],"recorddata",record);
				}else{
					broadcastMessage(1, "end", true, 0, null );
				}
				break;

			// Reads bytes 4 to 7 big-endian. For example, 00 00 02 13 gives status 0x213 = 531,
			// which car_status_decode splits into fields.
			case 0x0A:
				if (data.length >= 8) {
					long status = 0;
					for (int i = 0; i < 4; i++)
						status = status * 256L + (data[i + 4] & 0xff);
					car_status_decode(status);
				}
				break;

			// The car asks for a new key. Proximity trust is reset and randomPassword sends a
			// fresh key. That key is kept only after the 0x83 confirmation.
			case 0x0B:
				if(data[1]==0x01) {
					rightN=-1;
					state.setnocryptkey();
					randomPassword();
				}
				break;

			// Login and OTA replies. Subtype 0x01 brings the seed, 0x02 the login verdict, 0x04
			// the signing verdict, and a bare 0x00 header reports OTA success.
			case 0x81:
				if (data[1] == 0x01) {
					Log.e(TAG, "auth resp");
					// A 2-byte 0x81 0x01 frame has no seed and is reported as an OTA failure.
					if (data.length == 2) {
						broadcastMessage(1, "ota_feild", true, 0, null);
						break;
					}
					// The seed is everything after the 4-byte header.
					byte[] seed = new byte[data.length - 4];
					for (int i = 0; i < seed.length; i++) {
						seed[i] = data[i + 4];
					}
					// While adding a car, the raw seed goes to the screens and no login answer is
					// sent from here.
					if (addcar) {
						broadcastMessage(3, "seed", false, 0, seed);
						break;
					}
					Log.d(TAG, "seed:" + ConvertUtils.byte2HexStr2(seed));
					// The stored hex key and the seed set up blesecret. The encrypt output becomes
					// the type-2 login answer.
					byte[] netkey = ConvertUtils.hexStr2Bytes(app.bt_key);
					Log.d(TAG, "seed:" + ConvertUtils.byte2HexStr(seed));
					blesecret.encryptinit(seed, netkey);
					byte[] dat = new byte[40];
					final byte[] outseed = blesecret.encrypt(seed, dat, 8);
					Log.e(TAG, "auth request" + outseed.length);
					// The answer is written 1 s later on a Timer thread, and the TimerTask cancels
					// its Timer after that single run.
					Timer timer = new Timer();
					timer.schedule(new TimerTask() {
						public void run() {
							Ble_Authmsg(2, outseed);
							timer.cancel();
						}
					}, 1000);
				} else if (data[1] == 0x02) {
					// A zero in byte 4 means login passed. The messages below then run in order:
					// code 9 at 1 s, 0 at 2 s, 5 at 3 s, 10 at 4 s and the heartbeat start at 6 s.
					if (data[4] == 0x00) {
						secretflg = 1;
						Log.e("aabbcc", "success ble auth");
						System.out.println("连接成功===");
						broadcastMessage(1, "islinked", true, 0, null);
						System.out.println("连接成功发送广播===");
						mhandler.sendEmptyMessageDelayed(9, 1*1000);
						mhandler.sendEmptyMessageDelayed(0, 2*1000);
						mhandler.sendEmptyMessageDelayed(5, 3*1000);
						mhandler.sendEmptyMessageDelayed(10,4*1000);
						mhandler.sendEmptyMessageDelayed(7, 6*1000);
						notifyListener(1);
						isAutoBleOpen();
					} else {
						// A refused login leaves secretflg at 2, so the heartbeat runnable stops
						// on its next run.
						secretflg = 2;
						Log.e("aabbcc", "fail ble auth");
						broadcastMessage(2, "islinksuccess", false, 11, null);
					}
				} else if (data[1] == 0x04) {
					// Reply to a type-3 Ble_Authmsg. Byte 4 set to zero means success.
					if (data[4] == 0x00) {
						broadcastMessage(1, "issign", true, 0, null);
					} else
						broadcastMessage(2, "issignsuccess", false, 11, null);
				} else if (data[1] == 0x00 && data.length == 2) {
					broadcastMessage(1, "ota_succes", true, 0, null);
				}

				break;

			// Command rejections. Codes 1 to 3 in byte 4 are forwarded as "control". Any other
			// value is ignored.
			case 0x82:
				switch (data[4]) {
				case 1:
					broadcastMessage(2, "control", false, 1, null);
					break;
				case 2:
					broadcastMessage(2, "control", false, 2, null);
					break;
				case 3:
					broadcastMessage(2, "control", false, 3, null);
					break;
				}
				break;

			// Confirms the key that randomPassword sent. Only on success does it become app.bt_key
			// and end add-car mode, and a new login request is sent 1 s later.
			case 0x83:
				if (data[1] == 0x00) {
					broadcastMessage(2, "issetsuccess", false, 22, null);
					app.bt_key = nowkey;
					addcar = false;
					mhandler.sendEmptyMessageDelayed(4, 1 * 1000);
				} else {
					broadcastMessage(2, "issetsuccess", false, 44, null);
				}
				break;

			// Query and set replies. data[1] is 1 for a query answer, 2 for a set answer and 3 for
			// key data. data[4] names the item, matching byte 4 of the request.
			case 0x84:
				int model = data[1] & 0xff;
				switch (model) {
				case 1:
					// Item 2 gives the two proximity levels in bytes 5 and 6, with the
					// unlock-protect flag in byte 7. It requeues code 5, which sends the time
					// sync.
					if (data[4] == 2) {
						if (mhandler != null) {
							mhandler.removeMessages(5);
							mhandler.sendEmptyMessageDelayed(5, 200);
						}
						CtrApp.litLevel = data[5];
						CtrApp.bigLevel = data[6];
						SharedPreferences.Editor edit = getSharedPreferences("login", Context.MODE_PRIVATE).edit();
						if (data[7]==0) {
							edit.putBoolean("EnableAutoUnlockProtect", false);
						}else {
							edit.putBoolean("EnableAutoUnlockProtect", true);
						}
						edit.commit();
					}else if(data[4] == 4){
						if (mhandler != null) {
							mhandler.removeMessages(0);
							mhandler.sendEmptyMessageDelayed(0, 200);
						}
						if(data.length>=15) {
							byte[] carset = new byte[data.length - 6];
							System.arraycopy(data, 6, carset, 0, carset.length);
							set_status_decode(carset);
						}
					}else if(data[4] == 5){
						// Item 5 answers the heartbeat. Byte 8 is sent unsigned as the "voltage"
						// value.
						broadcastMessage(2, "voltage", false, data[8] & 0xff, null);
						broadcastMessage(1, "voltage_boolen", true, 0, null);
					} else if(data[4] == 6){
						// Item 6 returns the validity time stored on the car, as the bytes from
						// index 5 on.
						byte[] time_service=new byte[data.length - 5];
						System.arraycopy(data, 5, time_service, 0, time_service.length);
						System.out.println("打印一下时间"+ConvertUtils.byteArray2long(time_service) +"--"+app.service_time+"--"+(ConvertUtils.byteArray2long(time_service)!=app.service_time));
						// The time is rewritten through code 8 in two cases. For a non-zero role
						// it happens whenever the time differs from app.service_time. For role 0
						// it happens when the time ends sooner than 12 hours from now, for example
						// 3 hours away. Otherwise the heartbeat is started.
						if ((ConvertUtils.byteArray2long(time_service)!=app.service_time && app.user_role != 0) || (app.user_role == 0 && ConvertUtils.byteArray2long(time_service)<System.currentTimeMillis()/1000+12*3600)) {
							mhandler.sendEmptyMessageDelayed(8, 200);
						}else {
							if (mhandler != null) {
								mhandler.removeMessages(7);
								mhandler.sendEmptyMessageDelayed(7, 200);
							}
						}
					} else if(data[4] == 7){
						// Item 7 bytes from index 5 on are broadcast as the firmware version. Item
						// 48 carries the data requested by sendKeyData type 4.
						byte[] time_version=new byte[data.length - 5];
						System.arraycopy(data, 5, time_version, 0, time_version.length);
						broadcastMessage(3, "ota_version", false, 0, time_version);
					} else if(data[4] == 48){
						byte[] pepsdata = new byte[data.length - 5];
						System.arraycopy(data, 5, pepsdata, 0, pepsdata.length);
						broadcastMessage(3, "pepsdata", false, 0, pepsdata);
					}
					break;
				// For set replies, item 3 answers the time sync and triggers code 10. Item 6
				// answers the validity write and starts the heartbeat.
				case 2:
					if(data[4]==0x03){
						if(mhandler!=null){
							mhandler.removeMessages(10);
							mhandler.sendEmptyMessageDelayed(10,200);
						}
						break;
					}else if (data[4] == 0x06) {
						if(mhandler!=null){
							mhandler.removeMessages(7);
							mhandler.sendEmptyMessageDelayed(7,200);
						}
						break;
					}
					// Byte 5 set to zero confirms the set. For item 2 the pending thresholds
					// become CtrApp's levels, but only if a set actually stored them.
					if (data[5] == 0) {
						if (data[4] == 2 && bigcircle != -1) {
							CtrApp.litLevel = littlecircle;
							CtrApp.bigLevel = bigcircle;
						}
						broadcastMessage(1, "keystate", true, 0, null);
					} else
						broadcastMessage(1, "autoblefailed", true, 0, null);
					break;
				// Key data is everything after the 4-byte header, forwarded raw.
				case 3:
					byte[] keydata = new byte[data.length-4];
					System.arraycopy(data, 4, keydata, 0, keydata.length);
					broadcastMessage(3,"keydata",false,0, keydata );
					break;
				}
				break;

			}

		} catch (Exception e) {
			
			e.printStackTrace();
			Log.e(TAG, "Try--Ble_Resp");
		}

	}
	
	/**
	 * flag picks the extra type: 1 boolean, 2 int, 3 byte array. Any other flag broadcasts a bare
	 * STATECHANG intent.
	 */
	private void broadcastMessage(int flag, String name, boolean boolValue,
			int carstate, byte[] b) {
		Intent intent = new Intent(STATECHANG);
		if (flag == 1)
			intent.putExtra(name, boolValue);
		else if (flag == 2)
			intent.putExtra(name, carstate);
		else if (flag == 3)
			intent.putExtra(name, b);
		sendBroadcast(intent);
	}
	private void broadcastTwoMessage(String statusName, int status, String dataName, byte[] carstate) {
		Intent intent = new Intent(STATECHANG);
		intent.putExtra(statusName, status);
		intent.putExtra(dataName, carstate);
		sendBroadcast(intent);
	}
	/**
	 * Splits the 32-bit status word into fields. Bits 0–3 hold lock, bits 4–7 door, bit 8 hood,
	 * bit 9 trunk, bits 10–14 windows, bit 14 sunroof, bit 29 alarm and bits 30–31 engine. For
	 * 0x40000213 this gives lock 3, door 1, trunk 1, hood 0, windows 0 and engine 1.
	 */
	public int car_status_decode(long rawData) {

		Log.d(TAG, "car_status:" + rawData);

		lock_stat = (int) (rawData % 16);

		door_stat = (int) (rawData % 0x100 / 16);
		win_stat = (int) (rawData / 0x100 & 0xFF);
		Log.d(TAG, "lock:" + lock_stat

				+ " door:" + door_stat

				+ " win:" + win_stat
				+ "swin:" + swin_stat
				+ "trunk:" + trunk_stat
				+" acc:"+acc_stat);
		// These run after the first log, so that log prints the values from the previous decode.
		swin_stat = (int) (rawData >> 14) & 1;
		trunk_stat=(int) (rawData >> 9) & 1;
		hood_stat=(int) (rawData >> 8) & 1;
		// win_stat held byte 1 (bits 8 to 15). Dividing by 4 and masking with 0x1f leaves bits 10
		// to 14; for example, byte 0x7C gives 31.
		win_stat = ((win_stat / 4)&0x1f);
		alarm_stat = (int) (rawData >> 29) &1;

		acc_stat = (int) (rawData >> 30) & 3;
		
		Log.d(TAG,
				lock_stat

				+ " door:" + door_stat

				+ " win:" + win_stat
				+ "swin:" + swin_stat
				+ "trunk:" + trunk_stat
				+" acc:"+acc_stat
		);
		{
			JSONObject car_winstat=new JSONObject();
			JSONObject car_doorstat=new JSONObject();
			JSONObject car_lockstat=new JSONObject();
			JSONObject car_stat=new JSONObject();
		try {
			// Each side of window, lock and door is set to 1 or 0 from one shared field, so a
			// single open window marks all five window positions open.
			if (win_stat>0) {
				car_winstat.put("lf", 1);
				car_winstat.put("rf", 1);
				car_winstat.put("rs", 1);
				car_winstat.put("rr", 1);
				car_winstat.put("sr", 1);
			}else {
				car_winstat.put("lf", 0);
				car_winstat.put("rf", 0);
				car_winstat.put("rs", 0);
				car_winstat.put("rr", 0);
				car_winstat.put("sr", 0);
			}
			if (lock_stat>0) {
				car_lockstat.put("lf", 1);
				car_lockstat.put("rf", 1);
				car_lockstat.put("rs", 1);
				car_lockstat.put("rr", 1);

			}else {
				car_lockstat.put("lf", 0);
				car_lockstat.put("rf", 0);
				car_lockstat.put("rs", 0);
				car_lockstat.put("rr", 0);

			}

			if (door_stat>0) {
				car_doorstat.put("lf", 1);
				car_doorstat.put("rf", 1);
				car_doorstat.put("rs", 1);
				car_doorstat.put("rr", 1);

			}else {
				car_doorstat.put("lf", 0);
				car_doorstat.put("rf", 0);
				car_doorstat.put("rs", 0);
				car_doorstat.put("rr", 0);

			}
			car_doorstat.put("hood", hood_stat);
			car_doorstat.put("trunk", trunk_stat);
			
			
			car_stat.put("window", car_winstat);
			car_stat.put("lock", lock_stat);
			car_stat.put("door", car_doorstat);
			car_stat.put("alarm", alarm_stat);
			car_stat.put("engine", acc_stat);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored for other components to read. A bare intent with hello=status then tells
		// listeners to refresh from CtrApp.
		app.web_carstatus=car_stat;

		}

		System.out.println("状态改变发广播==="	+acc_stat);
		Intent intent0 =new Intent(STATECHANG);
		intent0.putExtra("hello", "status");
		sendBroadcast(intent0);
		return 0;
	}

	/**
	 * Takes nine one-byte settings from indexes 0 to 8, read unsigned. It stores them as JSON on
	 * app.web_carset and then broadcasts a refresh like car_status_decode.
	 */
	public int set_status_decode(byte[] rawData) {
		Log.d(TAG, "set_status:" + rawData);
		unlock_set = rawData[0] & 0xff;
		lock_set = rawData[1] & 0xff;
		find_set = rawData[2] & 0xff;
		trunk_set = rawData[3] & 0xff;
		rise_set = rawData[4] & 0xff;
		down_set = rawData[5] & 0xff;
		acc_set = rawData[6] & 0xff;
		sound_set = rawData[7] & 0xff;
		accline_set = rawData[8] & 0xff;
		Log.d(TAG,
				"acc_set:"+acc_set

				+ " rise_set:" + rise_set

				+ " down_set:" + down_set

				+ " unlock_set:" + unlock_set
				+ " lock_set:"+lock_set
				+" find_set:"+find_set
				+" trunk_set:"+trunk_set
				+" sound_set:"+sound_set
				+" accline_set:"+accline_set
		);
		JSONObject car_set=new JSONObject();
		try {
			car_set.put("unlock_set", unlock_set);
			car_set.put("lock_set", lock_set);
			car_set.put("find_set", find_set);
			car_set.put("trunk_set", trunk_set);
			car_set.put("acc_set", acc_set);
			car_set.put("rise_set", rise_set);
			car_set.put("down_set", down_set);
			car_set.put("sound_set", sound_set);
			car_set.put("accline_set", accline_set);
		}catch (Exception e) {
			e.printStackTrace();
		}

		app.web_carset=car_set;
		Intent intent0 =new Intent(STATECHANG);
		intent0.putExtra("hello", "status");
		sendBroadcast(intent0);
		return 0;
	}

	/**
	 * Builds the login and query frames by number, and the data argument is used only by cmd 2 and
	 * 3. An unknown cmd sends the 4-byte default frame 01 02 plus the serial. Everything runs
	 * under the instance lock, so serials do not interleave with the other senders.
	 */
	public void Ble_Authmsg(int cmd, byte[] data) {
		try {
			synchronized (this) {
				Log.e("aabbcc", "cmd:" + cmd+" serial"+serial_cnt);
				byte buf[] = { 0x01, 0x00, 0x00, 0x00 };
				buf[1] = 2;
				// Big-endian serial. For example, serial_cnt 0x0123 gives byte 2 = 0x01 and byte 3
				// = 0x23.
				buf[2] = (byte) (serial_cnt / 0x100);
				buf[3] = (byte) (serial_cnt % 0x100);
				switch (cmd) {
				// The 8-byte login request puts the key id in bytes 4 to 7. While adding a car, or
				// when keyid is "0", those bytes stay zero.
				case 1:
					byte[] bufn = { 0x01, 0x01, 0x00, 0x00 ,0x00, 0x00, 0x00, 0x00};
					bufn[2] = buf[2];
					bufn[3] = buf[3];
					buf = bufn;
					if(keyid.equals("0") || addcar) {
						buf[4] = 0;
						buf[5] = 0;
						buf[6] = 0;
						buf[7] = 0;
					}else if(!addcar){
						System.out.println("打印一下这个keyid22=="+keyid);
						// A keyid that is not a number makes parseLong throw. The catch below then
						// drops the frame.
						byte[] kid = ConvertUtils.long2BytesArray(Long.parseLong(keyid));
						for(int i=0;i<kid.length;i++) {
							buf[i+4]=kid[i];
						}
					}
					break;
				// cmd 2 and 3 wrap data behind the header with subtypes 0x02 and 0x04. Their
				// replies come back as 0x81 0x02 and 0x81 0x04.
				case 2:
					byte[] safe = new byte[data.length + 4];
					safe[0] = 0x01;
					safe[1] = 0x02;
					safe[2] = buf[2];
					safe[3] = buf[3];
					for (int i = 0; i < data.length; i++) {
						safe[i + 4] = data[i];
					}
					buf = safe;
					break;
				case 3:
					byte[] bufkey = new byte[data.length + 4];
					bufkey[0] = 0x01;
					bufkey[1] = 0x04;
					bufkey[2] = buf[2];
					bufkey[3] = buf[3];
					for (int i = 0; i < data.length; i++) {
						bufkey[i + 4] = data[i];
					}
					buf = bufkey;
					break;
				// Time sync is 04 02 serial 03 followed by the current Unix seconds from index 5.
				case 4:
					byte[] bufgps = new byte[9];
					bufgps[0] = 0x04;
					bufgps[1] = 0x02;
					bufgps[2] = buf[2];
					bufgps[3] = buf[3];
					bufgps[4] = 0x03;
					byte[] bcd = ConvertUtils.long2BytesArray(System.currentTimeMillis()/1000);
					System.arraycopy(bcd, 0, bufgps, 5, bcd.length);
					buf = bufgps;
					break;
				// Queries without a payload have subtype 01 and item byte 05 (heartbeat/voltage),
				// 04 (cmd 9) or 07 (cmd 17). Command 16 uses item 06.
				case 7:
					byte[] bufh = { 0x04, 0x01, 0x00, 0x00 ,0x05};
					bufh[2] = buf[2];
					bufh[3] = buf[3];
					buf = bufh;
					break;
				// Writes the validity end time as item 06. Role 0 gets this time tomorrow, cut to
				// the minute, and other roles get app.service_time.
				case 8:
					byte[] bufut = new byte[9];
					bufut[0] = 0x04;
					bufut[1] = 0x02;
					bufut[2] = buf[2];
					bufut[3] = buf[3];
					bufut[4] = 0x06;
					byte[] usertime;
					if (app.user_role == 0) {
						// valid until the same time tomorrow
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
						Date date = new Date();
						date.setDate(new Date().getDate() + 1);
						usertime = ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(format.format(date), "yyyy-MM-dd HH:mm"));
					} else {
						usertime = ConvertUtils.long2BytesArray(app.service_time);
					}
					for (int i = 0; i < usertime.length; i++) {
						bufut[i + 5] = usertime[i];
					}
					buf = bufut;
					break;
				case 9:
					byte[] bufnfc = { 0x04, 0x01, 0x00, 0x00 ,0x04};
					bufnfc[2] = buf[2];
					bufnfc[3] = buf[3];
					buf = bufnfc;
					break;
				case 16:
					byte[] voltage = { 0x04, 0x01, 0x00, 0x00 ,0x06};
					voltage[2] = buf[2];
					voltage[3] = buf[3];
					buf = voltage;
					break;
				case 17:
					byte[] buftaa = { 0x04, 0x01, 0x00, 0x00 ,0x07};
					buftaa[2] = buf[2];
					buftaa[3] = buf[3];
					buf = buftaa;
					break;
				default:
					break;
				}
				System.out.println("连接状态发送数据2=="+ConvertUtils.byte2HexStr(buf));
				// The serial advances only when a frame is actually handed to GATT. It wraps from
				// 0xffff back to 0.
				if (mBluetoothGatt != null) {
					characteristic.setValue(buf);
					mBluetoothGatt.writeCharacteristic(characteristic);
					serial_cnt++;
					if(serial_cnt>0xffff)
						serial_cnt=0;
				}
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			Log.e(TAG, "Try--sendbluetoothdata");
		}

	}
	
	/**
	 * Builds the OTA start frame: six fixed bytes, then the hex-decoded data, then the bytes of
	 * firmwarelength. It goes out on the OTA characteristic, which exists only in the 02f0 service
	 * layout, and carries no serial.
	 */
	public void ota_update(String data, int firmwarelength) {
		byte[] databyte = ConvertUtils.hexStr2Bytes(data);
		byte[] lengthbytes = ConvertUtils.int2BytesArray(firmwarelength);
		byte buf[] = new byte[databyte.length + 6+lengthbytes.length];
		buf[0] = 0x01;
		buf[1] = 0x00;
		buf[2] = (byte) 0xf0;
		buf[3] = 0x02;
		buf[4] = (byte) 0xf0;
		buf[5] = 0x05;
		System.arraycopy(databyte, 0, buf, 6, databyte.length);
		System.arraycopy(lengthbytes, 0, buf, 6+databyte.length, lengthbytes.length);

		System.out.println("连接状态发送数据ota=="+ConvertUtils.byte2HexStr(buf));
		if(characteristic_ota!=null && mBluetoothGatt != null) {
			characteristic_ota.setValue(buf);
			mBluetoothGatt.writeCharacteristic(characteristic_ota);
		}
	}
	/**
	 * Handles 20-byte proximity frames tagged 0xC0. Other lengths are ignored, and errors are
	 * logged without a stack trace.
	 */
	public void recdatahandle(byte[] value) {
		try {
			byte[] adata = new byte[16];
			byte[] subdata = new byte[6];

			if (value.length == 20) {
				// value[2] is the frame tag, value[3] the message type
				if (value[2] == (byte) 0xC0) {
					if (value[3] == (byte) 0xCA) {

						// The 16 payload bytes at 4 to 19 are AES-decrypted with the current
						// cryptkey.
						for (int i = 0, j = 4; j < 20; i++, j++)
							adata[i] = value[j];

						byte[] decdata = aes_128.DataDecrypt(adata);
						// The address is decdata[0..5] in reverse order. For example, bytes 11 22
						// 33 44 55 66 give subdata 66 55 44 33 22 11.
						for (int i = 0; i < 6; i++)
							subdata[i] = decdata[5 - i];

						rBtad0 = rBtad1;
						rBtad1 = rBtad2;
						rBtad2 = ConvertUtils.byte2HexStr(subdata);
						String s = ConvertUtils.byte2HexStr(bluetoothaddr);
						// A frame is accepted when the last three addresses agree, or when the
						// newest equals the phone's own adapter address.
						if (((rBtad0.equals(rBtad1)) && (rBtad0.equals(rBtad2))
								|| rBtad2.equals(s))) {

							for (int i = 0, j = 6; j < 14; i++, j++) {

								randataold[i] = randatanew[i];
								randatanew[i] = decdata[j];
							}
							// Each accepted frame adds one to rightN. Any rejected frame resets it
							// to -1, and a new connection sets it to 0.
							rightN++;
							Log.e(TAG, "rightN=" + rightN + "  bluetoothaddr=");
							state.setacclockstate(decdata[15]);
							state.setokcryptkey();
						} else {
							rightN=-1;
							state.setnocryptkey();
							Log.e(TAG, "密钥错误 subdata=" + ConvertUtils.byte2HexStr(subdata)
									+ "  bluetoothaddr=" + ConvertUtils.byte2HexStr(bluetoothaddr));
						}
						state.setbleunlocked();

					} else if (value[3] == (byte) 0xAC) {
						// An 0xAC frame installs bytes 4 to 19 as the new AES key for later 0xCA
						// frames.
						for (int i = 0, j = 4; j < 20; i++, j++)
							cryptkey[i] = value[j];
						aes_128.incryptkey(cryptkey);
						state.setblecryptkeyupdate();
					} else if (value[3] == (byte) 0xBA) {
						state.setblepasswordupdate();

					} else if (value[3] == (byte) 0xBB) {
						state.setblelocked();
						state.setnocryptkey();
						Log.e(TAG, "蓝牙被锁住了.");
					}
					// Every 0xC0 frame notifies, whatever its type. broadcastConnectionChange
					// sends a second notice only when the connected state has flipped.
					broadcastUpdate(STATECHANG);
					broadcastConnectionChange();
				}

				phonerecrssi = value[0];
			}
		} catch (Exception e) {
			
			Log.e(TAG, "Try--recdatahandle");
		}

	}

	/**
	 * Sends one car command with optional vibration and sound feedback. Both default to on unless
	 * the cache holds false.
	 */
	public void Ble_Cmdmsg(int cmd, int param) {
		boolean isvibrate = true;
		boolean isvoice = true;
		if (cache.getAsObject("vibrate") != null) {
			isvibrate = (boolean) cache.getAsObject("vibrate");
		}
		if (cache.getAsObject("voice") != null) {
			isvoice = (boolean) cache.getAsObject("voice");
		}
		if (isvibrate) {
			vibration();
		}
		if (isvoice) {
			sound.play(2);
		}

		try {
			synchronized (this) {
				Log.e(TAG, "cmd:" + cmd);

				byte buf[] = new byte[20];

				buf[0] = 0x02;
				buf[1] = 0x00;
				// Here the serial is consumed before the GATT check, so a command dropped for lack
				// of a connection still uses up a number.
				buf[2] = (byte) (serial_cnt / 0x100);
				buf[3] = (byte) (serial_cnt % 0x100);
				serial_cnt++;
				if(serial_cnt>0xffff)serial_cnt=0;

				switch (cmd) {
				case CAR_LOCK:
					buf[4] = (byte) 0x81;
					buf[5] = (byte) 0x00;
					break;
				case CAR_UNLOCK:
					buf[4] = (byte) 0x81;
					buf[5] = (byte) 0x01;
					break;
				case CAR_FIND:
					buf[4] = (byte) 0x82;
					buf[5] = (byte) 0x00;
					break;
				case CAR_START:
					buf[4] = (byte) 0x84;
					// The start duration is clamped to between 5 and 40: 3 becomes 5 and 60
					// becomes 40.
					param = param < 5 ? 5 : param;
					param = param > 40 ? 40 : param;
					buf[5] = (byte) param;
					break;
				case CAR_UNSTART:
					buf[4] = (byte) 0x85;
					buf[5] = (byte) 0x00;
					break;
				case TRUNK:
					buf[4] = (byte) 0x83;
					buf[5] = (byte) 0x00;
					break;
				case R_WIN:
					buf[4] = (byte) 0x86;
					buf[5] = (byte) 0x3f;
					break;
				case D_WIN:
					buf[4] = (byte) 0x87;
					buf[5] = (byte) 0x3f;
					break;
				case NO_VOICE:
					buf[4] = (byte) 0x81;
					buf[5] = (byte) 0x02;
					break;
				case VOICE:
					buf[4] = (byte) 0x89;
					buf[5] = (byte) 0x00;
					break;
				default:
					break;
				}
				// Only the two command bytes are encrypted and copied back from index 4. Output
				// longer than 16 bytes would overrun the 20-byte frame and be dropped by the
				// catch.
				if (mBluetoothGatt != null) {
					byte[] st = new byte[2];

					st[0] = buf[4];
					st[1] = buf[5];
					if (secrettype == 1) {
						byte[] The_key = "01234567890123456789".getBytes();
						byte[] indata = blesecret.encrypt(st, The_key, 2);
						for (int i = 0; i < indata.length; i++)
							buf[i + 4] = indata[i];
						System.out.println("发送的数据==="+ConvertUtils.byte2HexStr(buf));
						characteristic.setValue(buf);
						mBluetoothGatt.writeCharacteristic(characteristic);
					} else {
						// The plain form sends just the header and the two command bytes, without
						// encryption.
						byte bytebuf[]=new byte[6];
						for (int i = 0; i < 6; i++)
							bytebuf[i]=buf[i];
						characteristic.setValue(bytebuf);
						mBluetoothGatt.writeCharacteristic(characteristic);
					}
				}
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			Log.e(TAG, "Try--sendbluetoothdata");
		}

	}
	/**
	 * Requests stored records between begin and end. Each is copied into 4 bytes at index 4 or 8,
	 * and content goes in byte 12. An array longer than 4 bytes throws before sending, but the
	 * serial has already advanced.
	 */
	public void sendCheckRecord(int arg, byte[] begin, byte[] end,int content) {
		try{
		synchronized (this) {
			byte[] sendarg=new byte[13];
			sendarg[0] = 0x08;
			sendarg[1] = (byte) arg;
			sendarg[2] = (byte) (serial_cnt/256);
			sendarg[3] = (byte) (serial_cnt%256);
			sendarg[12] = (byte) content;
			serial_cnt++;
			if(serial_cnt>0xffff)serial_cnt=0;
			System.arraycopy(begin, 0, sendarg, 4, begin.length);
			System.arraycopy(end, 0, sendarg, 8, end.length);
			if(characteristic!=null && mBluetoothGatt != null) {
				System.out.println("sendCheckRecord发送的数据==="+ConvertUtils.byte2HexStr(sendarg));
				Log.e("xyz", "sendCheckRecord发送的数据==="+ConvertUtils.byte2HexStr(sendarg));
				characteristic.setValue(sendarg);
				mBluetoothGatt.writeCharacteristic(characteristic);
			}
		}}catch(Exception e) {
			Log.e("xyz", "try--CheckRecord"+e.toString());
		}
	}

	/**
	 * Sends 07 03 for a start or 07 02 for a stop. A start asks the system to bond 1 s later. A
	 * stop removes the bond at 1 s, then tears the link down at 1.5 s through codes 3 and 1.
	 */
	public void sendFitCmd(boolean isStart) {
		try{
		synchronized (this) {
			byte[] data = new byte[5];
			data[0]=0x07;
			data[1]=0x02;
			data[2] = (byte) (serial_cnt/256);
			data[3] = (byte) (serial_cnt%256);
			if(isStart){
				data[1]=0x03;
			}
			if(characteristic!=null && mBluetoothGatt != null) {
				System.out.println("sendFitCmd发送的数据==="+ConvertUtils.byte2HexStr(data));
				characteristic.setValue(data);
				mBluetoothGatt.writeCharacteristic(characteristic);
				serial_cnt++;
				if(serial_cnt>0xffff)serial_cnt=0;
			}
			if(!isStart)
				mhandler.sendEmptyMessageDelayed(1, 1500);
		}}catch(Exception e) {
			
			e.printStackTrace();
			Log.e(TAG, "Try--sendFitCmd");
		}
		if(isStart)
			mhandler.sendEmptyMessageDelayed(2, 1*1000);
		else
			mhandler.sendEmptyMessageDelayed(3, 1 * 1000);
	}
	/**
	 * Removes the system bond by calling removeBond through reflection. Failures are logged only.
	 */
	private void unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);

			m.setAccessible(true);
			m.invoke(device, (Object[]) null);
			System.out.println("打印一下===unpairDevice");
		} catch (Exception e) {
			Log.e("unpairDevice", e.toString());
		}
	}
	/**
	 * Sends 07 05. Unlike sendFitCmd, it takes no lock and schedules no teardown.
	 */
	public void sendFitDisconnect() {
		byte[] data = new byte[5];
		data[0]=0x07;
		data[1]=0x05;
		data[2] = (byte) (serial_cnt/256);
		data[3] = (byte) (serial_cnt%256);
		if(characteristic!=null && mBluetoothGatt != null) {
			System.out.println("sendFitCmd发送的数据==="+ConvertUtils.byte2HexStr(data));
			characteristic.setValue(data);
			mBluetoothGatt.writeCharacteristic(characteristic);
			serial_cnt++;
			if(serial_cnt>0xffff)serial_cnt=0;
		}
	}
	/**
	 * Sends the proximity thresholds: 04 02 to set them or 04 01 to query. isclick puts 0x80 in
	 * byte 7 and byte 8 stays zero.
	 */
	public void sendGradeData(boolean isSet,float litcircle,float bigcircle,boolean isclick) {
		System.out.println("打印一下sendGradeData ："+isSet);
		// Clearing the pending values first means an answer from an earlier set cannot commit
		// stale thresholds.
		if(isSet) {
			littlecircle=-1;
			this.bigcircle=-1;
		}
			 
		// Negative levels are sent as 0. The byte cast keeps the low 8 bits, so 200 goes out as
		// 0xC8.
		if(litcircle<0)
			litcircle=0;
		try{
			if(bigcircle<0)
				bigcircle=0;
		synchronized (this) {
			byte[] data = new byte[9];
			data[0]=0x04;
			if(isSet) 
				data[1]=0x02;
			else 
				data[1]=0x01;
			data[2] = (byte) (serial_cnt/256);
			data[3] = (byte) (serial_cnt%256);
			data[4]=0x02;
			data[5]=(byte) litcircle;
			data[6]=(byte) bigcircle;
			if(isclick)			
				data[7]=(byte) 0x80;
			else
				data[7]=(byte) 0x00;
			// The new values are kept as pending here. Ble_Resp moves them into CtrApp when the
			// car confirms.
			if(isSet)
			{
				littlecircle=litcircle;
				this.bigcircle=bigcircle;
			}
			if(characteristic!=null && mBluetoothGatt != null) {
				System.out.println("ble发送的数据==="+ConvertUtils.byte2HexStr(data)+"=="+littlecircle+"=="+this.bigcircle);
				characteristic.setValue(data);
				mBluetoothGatt.writeCharacteristic(characteristic);
			serial_cnt++;
			if(serial_cnt>0xffff)serial_cnt=0;
			}
		}}catch(Exception e) {
			
			e.printStackTrace();
			Log.e("xyz", "Try--sendGradeData: "+e.toString());
		}
	}
	/**
	 * Builds key frames by devtype. Type 2 appends payload, 3 sends one index byte, 4 queries item
	 * 0x30, and 5 sets item 0x30 with payload. Any other devtype writes the six zero bytes
	 * allocated first.
	 */
	public void sendKeyData(int devtype,byte[] payload,byte index) {
		try{
		synchronized (this) {
			byte[] data = new byte[6];
			switch(devtype){
				case 2:
					data=new byte[payload.length+4];
					data[0]=0x04;
					data[1]=0x02;
					data[2] = (byte) (serial_cnt/256);
					data[3] = (byte) (serial_cnt%256);
					for (int i = 0; i < payload.length; i++) {
						data[i+4] =payload[i];
					}
					break;
				case 3:
					data=new byte[5];
					data[0]=0x04;
					data[1]=0x03;
					data[2] = (byte) (serial_cnt/256);
					data[3] = (byte) (serial_cnt%256);
					data[4]=index;

					break;
				case 4:
					data=new byte[5];
					data[0]=0x04;
					data[1]=0x01;
					data[2] = (byte) (serial_cnt/256);
					data[3] = (byte) (serial_cnt%256);
					data[4]=0x30;
					break;
				case 5:
					data=new byte[payload.length+5];
					data[0]=0x04;
					data[1]=0x02;
					data[2] = (byte) (serial_cnt/256);
					data[3] = (byte) (serial_cnt%256);
					data[4]=0x30;
					for (int i = 0; i < payload.length; i++) {
						data[i+5] =payload[i];
					}
					break;
				default:
					break;
			}
			if(characteristic!=null && mBluetoothGatt != null) {
				System.out.println("KeyData发送的数据==="+ConvertUtils.byte2HexStr(data));
				characteristic.setValue(data);
				mBluetoothGatt.writeCharacteristic(characteristic);
				serial_cnt++;
				if(serial_cnt>0xffff)
					serial_cnt=0;
			}
		}}catch(Exception e) {
			Log.e("xyz", "sendKeyData: "+e.toString());
		}
	}


	/**
	 * 2 after a connected notice and 0 after a disconnected one. broadcastConnectionChange uses it
	 * to notify only on a change.
	 */
	private int blestateflag = 0;
	private int secretflg = 0;
	public boolean sendBroadcast_flag = false;

	private void broadcastConnectionChange() {

		if (state.isbleconnected()) {
			if (blestateflag != 2) {
				blestateflag = 2;
				broadcastUpdate(STATECHANG);
			}
		} else {
			if (blestateflag != 0) {
				blestateflag = 0;
				broadcastUpdate(STATECHANG);
			}

		}
	}
	/**
	 * Makes a new 16-byte key and sends it as 03 00 serial plus the key, filling a 20-byte frame.
	 * nowkey keeps the upper-case hex, which 0x83 success copies to app.bt_key.
	 */
	public void randomPassword() {
	    char[] nums = "0123456789qwertyuiopasdfghjklzxcvbnm".toCharArray();
	    SecureRandom r = new SecureRandom();
	    // 25 of these 36 characters carry about 129 bits, as much as the 128-bit key they hash to.
	    StringBuilder sb = new StringBuilder(25);
	    for (int i = 0; i < 25; i++)
	    {
	        sb.append(nums[r.nextInt(nums.length)]);
	    }
		// The random text is hashed, the lower-case hex gets "aod" appended, and that is hashed
		// again. The 32 hex digits decode to the 16 key bytes.
		String c = MD5Utils.stringToMD5(sb.toString());
		c = c.toLowerCase();
		c = c + "aod";
		c = MD5Utils.stringToMD5(c);
		c = c.toLowerCase();
		nowkey = c;
		byte[] keybytes=ConvertUtils.hexStr2Bytes(nowkey);
		nowkey=ConvertUtils.byte2HexStr(keybytes);
		byte buf[] = new byte[20];

		buf[0] = 0x03;
		buf[1] = 0x00;
		buf[2] = (byte) (serial_cnt / 0x100);
		buf[3] = (byte) (serial_cnt % 0x100);
		for(int i=0;i<16;i++) {
			buf[i+4]=keybytes[i];
		}
		characteristic.setValue(buf);
		mBluetoothGatt.writeCharacteristic(characteristic);
		resetBlecount=10;
		serial_cnt++;
		if(serial_cnt>0xffff)
			serial_cnt=0;
	}
	/**
	 * Only a 16-byte array replaces the AES key. Other lengths are silently ignored.
	 */
	public void updatecpyte(byte[] data) {
		if (data.length == 16) {
			aes_128.incryptkey(data);
			cryptkey = data;
		}
	}

	public byte[] getAEScpyte() {
		return cryptkey;
	}

	/**
	 * Plain STATECHANG notices are sent only when State reports an update and sendBroadcast_flag
	 * is false.
	 */
	private void broadcastUpdate(final String action) {
		if(!state.isupdate())
			return;
		try {
			if (!sendBroadcast_flag)
			sendBroadcast(new Intent(action));

		} catch (Exception e) {
			
			Log.e(TAG, "Try--broadcastUpdate");
		}

	}

	@Override
	public void onCreate() {
		try{
			state = new State();
			cache = ACache.get(this);
			sound = new Sound(this);
			app = (CtrApp) getApplication();

		}catch(Exception e){
			Log.e(TAG, "Try--onCreate");
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void vibration() {
		Vibrator mVibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

		mVibrator.vibrate(300);
	}

	@Override
	public boolean onUnbind(Intent intent) {

		ble_close();
		Log.e(TAG, "蓝牙断开发生在这里——2");

		return super.onUnbind(intent);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		cache = null;
		if(sound!=null){
			sound.Close();
			sound= null;
		}
		// Messages still queued would run on the dropped handler field.
		mhandler.removeCallbacksAndMessages(null);
		mhandler =null;
	}
	/**
	 * Handed out by onBind so that bound components in the same process can call the service
	 * directly.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}


	/**
	 * Looks up the adapter again on every call and records the phone's own address. It returns
	 * true even when the try block threw, so only a null manager or adapter gives false.
	 */
	public boolean initialize() {
		try {
			mBluetoothManager =null;
			mBluetoothAdapter =null;
			if (mBluetoothManager == null) {
				mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (mBluetoothManager == null) {
					Log.e(TAG, "Unable to initialize BluetoothManager.");
					return false;
				}
			}
			mBluetoothAdapter = mBluetoothManager.getAdapter();
			if (mBluetoothAdapter == null) {
				Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
			bluetoothaddr = ConvertUtils.hex2Bytes(mBluetoothAdapter
					.getAddress().trim());

		} catch (Exception e) {
			Log.e(TAG, "Try--initialize");
		}
		return true;
	}

	/**
	 * When app.ble_addr is already bonded, connect is called directly and no scan starts. A second
	 * call during a scan is ignored.
	 */
	public void starscan() {
		System.out.println("======= 这里扫描蓝牙");
		if (connectFromSystemBle(true)) {
			return;
		}
		if (isScan) {
			return;
		}
		if (mBluetoothAdapter != null) {
			System.out.println("======= 这里扫描蓝牙 ---真");
			isScan = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		// stop scanning after 10 seconds
		mhandler.sendEmptyMessageDelayed(6, 10000);
	}

	/**
	 * Reports whether the adapter is switched on. Before initialize has run it answers false.
	 */
	public boolean isBleopen() {
		if (mBluetoothAdapter != null) {
			return mBluetoothAdapter.isEnabled();
		}
		return false;
	}

	/**
	 * rightN counts accepted proximity frames. setmtu is 0 until the MTU callback runs, and the
	 * 2-second watchdog checks it.
	 */
	public int rightN = 0;
	public int setmtu = 0;
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Code 0 sends the login request 800 ms later. It is used for the ffb0 layout.
		Handler handler=new Handler()
		{
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								Ble_Authmsg(1, "aabbcc".getBytes());
							}
						},800);
						break;
					default:
						break;
				}

			}
		};
		// A connection moves through these steps in order: MTU request, then service discovery in
		// onMtuChanged, then notification setup and login in onServicesDiscovered.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
											int newState) {
			System.out.println("连接状态=="+status+"=="+newState);
			if (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED) {
				state.setbleconnected();
				setmtu = 0;
				mBluetoothGatt.requestMtu(241);
				// reconnect if the MTU request got no answer
				mhandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (setmtu==0) {
							disconnect();
							ble_close();
							connect(app.ble_addr, 0xbc);
						}
					}
				}, 2000);
				// A new link restarts the serial at 1 and clears login and proximity state.
				serial_cnt = 1;
				secretflg = -1;
				isConnect = 2;
				rightN = 0;
				Log.e(TAG, "蓝牙连接---mGattCallback");
				broadcastMessage(1, "bluestate",true, 0, null);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {


				// A disconnect with status 133 reconnects to the same address right away. It
				// returns before any state changes or notice.
				if (status==133) {
					connect(mBluetoothDeviceAddress,133);
					return;

				}
				// A real disconnect marks login as lost. That stops the heartbeat and tells the
				// listener 0.
				secretflg = 3;
				state.setbledisconnected();
				isConnect = 0;
				Log.e(TAG, "蓝牙断开---mGattCallback");
				setCharacteristicNotification(false);
				notifyListener(0);


			}
			broadcastUpdate(STATECHANG);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {


			Log.i("aabbcc","onServicesDiscovered回调===.");

			// Selects the command characteristic and devicetype, so it must run before any frame
			// is written. The login request follows 1 s later for the 02f0 layout, or through the
			// inner handler for ffb0.
			setCharacteristicNotification(true);
			mBluetoothGatt.readRemoteRssi();
			if(devicetype==0){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Ble_Authmsg(1,"aabbccdd".getBytes());
					}
				},1000);
			}else if(devicetype==1){
				handler.sendEmptyMessage(0);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			Log.d("aabbcc", "onCharacteristicRead:" + ConvertUtils.byte2HexStr(characteristic.getValue()));
			Log.d(TAG, gatt.toString());
		}

		// Every notification is parsed by Ble_Resp and triggers a fresh RSSI read.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			Log.d("aabbcc", gatt.toString());
			Log.d("aabbcc", "onCharacteristicChanged:" + characteristic.getUuid().toString());
			Log.d(TAG, "onCharacteristicChanged:" + ConvertUtils.byte2HexStr(characteristic.getValue()));
			Log.d(TAG, gatt.toString());
			Ble_Resp(characteristic.getValue());
			mBluetoothGatt.readRemoteRssi();
			resetBlecount =4;


		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {
			Log.e(TAG, "蓝牙发送完成="+status);
			Log.d(TAG, "onCharacteristicWrite:" + characteristic.getUuid().toString());
			Log.d("aabbcc", "onCharacteristicWrite:" + ConvertUtils.byte2HexStr(characteristic.getValue()));
			System.out.println("蓝牙发送完成回调===="+ConvertUtils.byte2HexStr(characteristic.getValue()));

		}


		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			temprssi = rssi;
			state.setrssi(rssi);

		}

		// Discovery starts once. It runs after a successful MTU change, or after the first failed
		// one when no success came. setting setmtu also keeps the watchdog from reconnecting.
		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			super.onMtuChanged(gatt, mtu, status);
			Log.i("aabbcc", "onMtuChanged回调====."+(status==BluetoothGatt.GATT_SUCCESS));
			if(status==BluetoothGatt.GATT_SUCCESS) {
				setmtu=1;
				mBluetoothGatt.discoverServices();
				System.out.println("打印一下 mtu=="+mtu);
			}else{
				if (setmtu==0) {
					setmtu=1;
					mBluetoothGatt.discoverServices();
				}
				System.out.println("打印一下 失败=="+mtu);

			}

		}
	};
	/**
	 * Handles each advertisement. It continues only when BleScanRecord's parse leaves g_check at 0
	 * and the parsed g_devid equals app.ble_mac.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
			new BluetoothAdapter.LeScanCallback() {

				@Override
				public void onLeScan(final BluetoothDevice device, int rssi,
									 byte[] scanRecord) {
					synchronized (this) {

						// BleScanRecord keeps its results in static fields, so g_check is reset
						// first and stale values are never read. The lock is held while those
						// fields are read.
						BleScanRecord.g_check= -1;
						BleScanRecord.parseFromBytes(scanRecord);
						if (BleScanRecord.g_check != 0) {
							return;
						}

						Log.d("aabbcc",
								"sn:" + app.sn
										+ " addr:" + device.getAddress()
										+ " name:" + device.getName()
										+"==="+app.ble_mac+"==="+BleScanRecord.g_devid
										+"==="+app.ble_mac.equals(BleScanRecord.g_devid));
						if(app.sn != null && app.ble_mac!=null && app.ble_mac.equals(BleScanRecord.g_devid)) {
							app.ble_addr=device.getAddress();
							System.out.println("==找到了 == "+app.ble_addr+"==="+app.sn);
							if(mhandler!=null){
								mhandler.removeMessages(6);
								mhandler.sendEmptyMessage(6);
							}
							// The found address is saved under the car's serial number, then
							// connect runs 1 s after the scan stop is posted.
							SharedPreferences.Editor editor = getSharedPreferences("login", Context.MODE_PRIVATE).edit();
							editor.putString(app.sn, device.getAddress());
							editor.commit();
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									connect(device.getAddress(),0x01);
								}
							},1000);
							return;
						}

					}
				}
			};

	/**
	 * A 16-bit frame counter shared by all senders. It restarts at 1 on every connect.
	 */
	int serial_cnt=1;




	/**
	 * Opens a fresh GATT link to address. mode is only logged. Because run() is called directly,
	 * the whole body, sleeps included, runs on the calling thread before true is returned.
	 */
	public boolean connect(final String address,final int mode) {
		if (mhandler!=null) {
			if (isScan) {
				mhandler.removeMessages(6);
				mhandler.sendEmptyMessage(6);
			}
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				System.out.println("哪里连接的=="+mode+"==="+address);
				try{
				synchronized (this){
					// An open link is dropped first. One device model also gets a 500 ms pause
					// before reconnecting.
					disconnect();

					if (Build.MODEL.equals("V1813A")) {
						Thread.sleep(500);
					}

				if (address == null) {
					BluetoothLeService.this.disconnect();
					state.setbledisconnected();
					mBluetoothDeviceAddress = "";
					Log.e(TAG, "蓝牙断开---connect1_2");
				} else if (address.equals("")) {
					BluetoothLeService.this.disconnect();
					state.setbledisconnected();
					mBluetoothDeviceAddress = "";
					Log.e(TAG, "蓝牙断开---connect2_2");
				}
				System.out.println("区连接了吗00======"+String.valueOf(mBluetoothAdapter)+address.length());
				if (mBluetoothAdapter == null || address.length() != 17) {
					Log.e(TAG, "BluetoothAdapter not initialized or unspecified address.");
				}

				deviceaddr = ConvertUtils.hex2Bytes(address);
				System.out.println("区连接了吗333======"+(address.equals(mBluetoothDeviceAddress))+"==="+address+"==="+mBluetoothDeviceAddress+"==="+mBluetoothGatt);

				// For the same address, the old handle is asked to reconnect, but it is then
				// closed below all the same.
				if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
						&& mBluetoothGatt != null) {
					System.out.println("区连接了吗444======"+mBluetoothGatt.connect());
					if (mBluetoothGatt.connect()) {
						state.setbleconnecting(3);
					}
				}

				device = mBluetoothAdapter.getRemoteDevice(address);
				System.out.println("区连接了吗111======"+String.valueOf(device));
				if (device == null) {
					Log.e(TAG,
							"Device not found.  Unable to connect.");
				}
				System.out.println("区连接了吗222======"+mBluetoothGatt);
				// Any earlier handle is disconnected and closed so that only one client talks to
				// the car.
				if (mBluetoothGatt != null) {
					mBluetoothGatt.disconnect();
					mBluetoothGatt.close();
					mBluetoothGatt = null;
				}

				System.out.println("区连接了吗======");
				if (Build.MODEL.equals("V1813A")) {
					Thread.sleep(500);
				}
				// Direct connect over LE transport, with autoConnect off. Results arrive in
				// mGattCallback.
				do {
					mBluetoothGatt = device.connectGatt(
							BluetoothLeService.this, false,
							mGattCallback, BluetoothDevice.TRANSPORT_LE);
					CtrApp.devName = mBluetoothGatt.getDevice().getName();
					Log.e("device", "连接的设备名字==: "+CtrApp.devName);
				} while (mBluetoothGatt == null);

				mBluetoothDeviceAddress = address;
				}
				}catch(Exception e){
					Log.e(TAG, "Try--bleconnect");
				}
			}
		}).run();
		return true;

	}
	/**
	 * Clears the car data cached on CtrApp and asks GATT to disconnect. The handle stays open, so
	 * ble_close must follow to free it.
	 */
	public void disconnect() {
		try{
			synchronized (this) {

				if (mBluetoothAdapter == null || mBluetoothGatt == null){

					return;
				}

				app.web_carset=null;
				app.web_carstatus=null;
				app.ota_version=null;
				Log.e(TAG, "蓝牙断开===---disconnect"+CtrApp.autolock);
				state.setbledisconnected();
				mBluetoothGatt.disconnect();
				Log.e(TAG, "蓝牙断开---disconnect");
			}
		}catch(Exception e){
			Log.e(TAG, "Try--disconnect");
		}

	}

	/**
	 * Closes and nulls the handle. After this, every sender skips writing until connect makes a
	 * new one.
	 */
	public void ble_close() {
		try {

			if (mBluetoothGatt == null) {
				return;
			}
			mBluetoothGatt.close();
			mBluetoothGatt = null;
			state.setbledisconnected();
			Log.e(TAG, "蓝牙断开---ble_close");
		} catch (Exception e) {
			Log.e(TAG, "Try--close");
		}

	}


	/**
	 * 1 selects the encrypted form in Ble_Cmdmsg.
	 */
	int secrettype = 1;

	/**
	 * Picks the command characteristic for whichever service layout the car has, and turns its
	 * notifications on or off.
	 */
	public void setCharacteristicNotification(
			boolean enabled) {
		try {
			if (mBluetoothAdapter == null || mBluetoothGatt == null) {
				return;
			}
		// The 02f0 service decides the layout. When it is missing, the ffb0 service with
		// characteristic ffb2 is used, and notifications are turned on by writing every
		// descriptor.
		BluetoothGattService fffServer=mBluetoothGatt.getService(UUID.fromString("000002f0-0000-1000-8000-00805f9b34fb"));
			if(fffServer==null) {
				devicetype=1;
			characteristic = mBluetoothGatt
					.getService(UUID
										.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"))
					.getCharacteristic(
							UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"));
			if (mBluetoothGatt.setCharacteristicNotification(
					characteristic, enabled)) {
				List<BluetoothGattDescriptor> descriptorList = characteristic.getDescriptors();
				if(descriptorList != null && descriptorList.size() > 0) {
					for(BluetoothGattDescriptor descriptor : descriptorList) {
						descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
								: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(descriptor);
					}
				}
			}
			}else{
				// In the 02f0 layout, 03f0 carries commands, 05f0 OTA and 2a28 the version. The
				// command characteristic is enabled locally only, while the OTA one also gets its
				// descriptors written after an 800 ms pause.
				devicetype=0;
				characteristic = fffServer.getCharacteristic(UUID.fromString("000003f0-0000-1000-8000-00805f9b34fb"));
				characteristic_ota = fffServer.getCharacteristic(UUID.fromString("000005f0-0000-1000-8000-00805f9b34fb"));
				characteristic_version = fffServer.getCharacteristic(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));
			mBluetoothGatt.setCharacteristicNotification(
					characteristic, enabled);
				try {
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mBluetoothGatt.setCharacteristicNotification(
						characteristic_ota, enabled)) {
					List<BluetoothGattDescriptor> descriptorList = characteristic_ota.getDescriptors();
					if(descriptorList != null && descriptorList.size() > 0) {
						for(BluetoothGattDescriptor descriptor : descriptorList) {
							descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
									: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
							mBluetoothGatt.writeDescriptor(descriptor);
						}
					}
				}

		}
			 Log.e(TAG,"setnotify"+characteristic.toString());
		
		} catch (Exception e) {
			Log.e(TAG, "Try--setCharacteristicNotification");
		}
	}

	public BluetoothDevice getDevice() {
		return device;
	}
	/**
	 * Receives 1 after a successful login and 0 after a disconnect. Calls come from whichever
	 * thread raised them.
	 */
	public interface OnBleStateChangeListener{
		public void onBleStateChange(int state);
	}

	public enum bleOrder{
		AUTO_LOCK,AUTO_UNLOCK,RSSI,ELSE,BLE_LOCK;
	}

	/**
	 * True when app.ble_addr is among the system's bonded devices. When needconnect is set, it
	 * also connects to it first.
	 */
	private boolean connectFromSystemBle(boolean needconnect) {
		if (mBluetoothAdapter == null || TextUtils.isEmpty(app.ble_addr)){
			return false;
		}
		Set<BluetoothDevice> sets = mBluetoothAdapter.getBondedDevices();
		for (BluetoothDevice bd : sets) {
			if(app.ble_addr.equals(bd.getAddress()))
			{
				if(needconnect){
					connect(app.ble_addr,0x12);
				}
				return true;
			}
		}
		return false;
	}
}
