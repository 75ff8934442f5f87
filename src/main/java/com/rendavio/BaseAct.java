/*
 * Base for the app's screens that adds the gesture lock and a shared broadcast reaction. onStop
 * marks the app locked when it has left the foreground with the lock enabled. The next onResume of
 * any subclass then starts GestureSetAct in mode 0. Each instance registers a local receiver in
 * onCreate and unregisters it in onDestroy; the receiver can raise ExpireDialog or finish the
 * activity.
 */
package com.rendavio;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;

public class BaseAct extends Activity{
	private Activity curact;
	private CtrApp application;
	private MyReceiver myReceiver;
	private static int dialogshow;
	/**
	 * Static, so the most recent listener set by any subclass instance replaces earlier ones for
	 * all of them.
	 */
	public static OnBleStateChangeListener mOnBleStateChangeListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application =(CtrApp)getApplication();
		curact=this;
		dialogshow=0;
		myReceiver = new MyReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("com.cxx.3300kt.LOCAL_BROADCAST");
		LocalBroadcastManager.getInstance(this).registerReceiver(myReceiver,
				localIntentFilter);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Ask for the gesture when the app was locked while in the background
		if (CtrApp.Lockedflg) {
			if (CtrApp.isLocked) {
				Intent intent=new Intent(this,GestureSetAct.class);
				intent.putExtra("mode", 0);
				startActivity(intent);
			}
		}

	}
	
	public void setOnBleStateChangeListener(OnBleStateChangeListener onBleStateChangeListener) {
		mOnBleStateChangeListener = onBleStateChangeListener;
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// A null process list counts as not foreground, so the lock is armed in that case too.
		if (!isAppOnForeground()) {
			if (CtrApp.Lockedflg) {
				CtrApp.isLocked=true;
			}
			Log.d("BaseAct", "onStop");
		}
		

		
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("BaseAct", "onDestroy");
	   // Pairs with the registration in onCreate; without it the receiver keeps a reference to
	   // this destroyed activity.
	   LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
	}
	
	protected void onPause() {
		super.onPause();
		Log.e("BaseAct", "onPause is invoke!!!");
	}
	
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		// A process counts only if its name equals the package name exactly.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
	
	public class MyReceiver extends BroadcastReceiver {
		
		public void onReceive(Context context, Intent intent) {
			
			Log.e("aabbcc",intent.getStringExtra("hello")+ "");
			
			String arg = intent.getStringExtra("hello");
			int cla=intent.getIntExtra("closeAll",0);
			
			// Any one substring is enough, e.g. "session expires" matches. A missing extra is null
			// and skips this block.
			if (arg != null && (arg.contains("kick")||arg.contains("login")||arg.contains("expires"))) {
					if (application.token!=null&&application.token.length()>10) {
						Intent intent2 = new Intent(context,ExpireDialog.class);
						// The receiver's context need not be an Activity, and starting an activity
						// from a non-Activity context needs a new task.
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent2);
					}
				
			}
			// Each live instance has its own receiver, so one broadcast with closeAll=1 finishes
			// all of them.
			if (cla==1) {
				curact.finish();
			}
			
		}
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		// Every fetch reapplies a default Configuration, so font scale returns to 1.0 whatever the
		// system setting.
		Configuration config = new Configuration();
		config.setToDefaults();
		res.updateConfiguration(config, res.getDisplayMetrics());
		return res;
	}

}
