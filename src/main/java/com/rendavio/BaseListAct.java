/*
 * Applies the same lock and broadcast handling as BaseAct to screens built on ListActivity. Unlike
 * BaseAct, the receiver opens ExpireDialog at most once per reset of the static dialogshow flag.
 */
package com.rendavio;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.List;

public class BaseListAct extends ListActivity{
	private Activity curact;
	private CtrApp application;
	private MyReceiver myReceiver;
	/**
	 * Static, so one value is shared by every list screen; each onCreate sets it back to 0, which
	 * lets the expiry dialog show again.
	 */
	private static int dialogshow;
	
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

	protected void onResume() {
		super.onResume();
		if(CtrApp.Lockedflg){
			if(CtrApp.isLocked){
				Intent intent=new Intent(this,GestureSetAct.class);
				intent.putExtra("mode", 0);
				startActivity(intent);
			}
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Going to the background with the lock enabled sets isLocked, which the next onResume
		// here or in BaseAct turns into a gesture prompt.
		if (!isAppOnForeground()) {
			if (CtrApp.Lockedflg) {
				CtrApp.isLocked=true;
			}
			Log.d("BaseListAct", "onStop");
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("BaseListAct", "onDestroy");
	   // Removes the receiver added in onCreate so it stops finishing or prompting for this
	   // destroyed instance.
	   LocalBroadcastManager.getInstance(this).unregisterReceiver(myReceiver);
	}
	
	protected void onPause() {
		super.onPause();
		Log.e("BaseListAct", "onPause is invoke!!!");
	}
	
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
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
			if (arg != null && (arg.contains("kick")||arg.contains("login")||arg.contains("expires"))) {
				Log.e("aabbcc",dialogshow+ "");
				// Show the expiry dialog only once
				if(application.token!=null&&application.token.length()>10&&dialogshow==0){
					// Set before the dialog starts, so later kick or expiry broadcasts to any list
					// screen skip it until some onCreate resets the flag.
					dialogshow=1;
					Intent intent2 = new Intent(context,ExpireDialog.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent2);
					
				}
				
			}
			if (cla==1) {
				// Finishes only this instance; other list screens close through their own
				// receivers.
				curact.finish();
			}
		}
	}
}
