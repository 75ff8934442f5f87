/*
 * Drives the car-control screen: it binds the Bluetooth LE service, keeps the car link up, sends
 * car commands (unlock, lock, windows, find, trunk, start, stop) through the service, and loads
 * the user's car data from the server. onCreateView binds the service and listens for adapter
 * on/off changes; onServiceConnected and onResume post a delayed connect message to mesHandler,
 * which starts a scan and arms a 15 s timeout. mGattUpdateReceiver, registered in onResume and
 * removed in onPause, handles link, voltage and status broadcasts, cancels the timeout and
 * refreshes the buttons. button_en and car_button_set turn the shared CtrApp fields (devid,
 * ble_mac, bt_key, key_id, isclickable, web_carstatus, web_carset) into button states and icons.
 * isFirstConBle counts automatic connect attempts so that a timeout retries once and then gives up
 * quietly.
 */
package com.rendavio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.ACache;
import com.utils.CommonUtils;
import com.utils.ConvertUtils;
import com.utils.DialogUtil;
import com.utils.Sound;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class MycarFragment extends Fragment{
	/**
	 * Set in onCreateView and read almost everywhere: device id, keys, server settings and the
	 * shared service reference all live on this object.
	 */
	private CtrApp app;
	/**
	 * Same object as app's service, taken from it in onServiceConnected and nulled in
	 * onServiceDisconnected and onDestroy; most handlers dereference it without a check, so they
	 * require the service to be bound first.
	 */
	private BluetoothLeService mBluetoothLeService;
	private LinearLayout change_device;
	private Button button_unlock,button_lock,button_find,button_trunk,button_rise,button_down,button_start,button_stop;
	private ImageView button_acc,button_bleConnection,auto_bleConnection,auto_lock,select_car_dialog,key_manage;
	private TextView voltage,carno_text;
	/**
	 * Request code passed with the enable-Bluetooth prompt and matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT=1;  
    private static final String TAG = "MycarFragment";
    // mesHandler 消息
    private static final int BLEMESSAGESCANOK = 0;
    /**
     * Sent when a connect attempt times out (unless isFirstConBle is 1 or 2); it shows the
     * ota_failure notice to a user-started connect.
     */
    private static final int BLEMESSAGEOTAERROR = 1;
    /**
     * Posted 1800 ms after a link broadcast once isFirstConBle is above 2; it shows the
     * ota_success notice to a user-started connect.
     */
    private static final int BLEMESSAGEOTAOK = 10;
    /**
     * Handling tears the link down only when the adapter is off; with the adapter on it does
     * nothing.
     */
    private static final int BLEMESSAGESCANBLEDISCONNECTED = 11;
    /**
     * Starts an automatic connect; it is posted with a 1000, 1500 or 800 ms delay, always after
     * removing any pending copy.
     */
    private static final int BLEMESSAGECONNECTBLE = 12;
    /**
     * Connect timeout, posted 15000 ms after each scan starts and removed as soon as a link
     * broadcast arrives.
     */
    private static final int BLEMESSAGESCANSTART = 15;
    public static volatile String mDeviceAddress;
    /**
     * onResume prompts to enable Bluetooth only while this is not -1; 1 records that the user
     * accepted the prompt.
     */
    private int request=0;
    /**
     * Loading dialog of a user-started connect; each result message closes it.
     */
    private AlertDialog MyDialog;
    /**
     * Non-null while the car list is open, so a click on change_device closes it instead of
     * opening a second one.
     */
    private PopupWindow carpopupWindow;
    /**
     * Expiry dialog currently shown; while it is set, the server sync does not open another.
     */
    private Dialog dialg;
    private ACache cache;
	/**
	 * Plays clip 5 when a manual connect starts and clip 6 on a manual disconnect; released in
	 * onDestroy.
	 */
	private Sound sound = null;
	/**
	 * Set when a car is picked from the list; the next successful sync clears it and starts one
	 * automatic connect if the link is down.
	 */
	private boolean showPopup = false;
	/**
	 * Becomes 1 when the near-expiry dialog is dismissed, which blocks every later expiry dialog;
	 * dismissing the expired dialog sets it back to 0.
	 */
	private int service_dialog_flg = 0;
	/**
	 * Automatic-connect counter, capped at 3 by the connect message. Trace: onResume sets 0, the
	 * connect message makes it 1, a timeout at 1 reposts the connect after 800 ms (making 2), and
	 * a timeout at 2 closes the link with no failure dialog. 3 means the user is connecting by
	 * hand or a link was made.
	 */
	private int isFirstConBle = 0;
	/**
	 * True only between a user-started connect and its result message, so result dialogs never
	 * appear for automatic attempts.
	 */
	private boolean fragment_show = false;
	/**
	 * Copied from web_carset on each refresh and reset to 0 when no settings are loaded.
	 */
	private int accline_set = 0;

	 /**
	  * Shared listener of the eight command buttons: it checks that a car is selected and the link
	  * is confirmed (secret flag 1), then sends the command at once or first asks for
	  * confirmation.
	  */
	 View.OnClickListener ocl=new View.OnClickListener(){
    	@Override
		public void onClick(View v) {
			if(app.devid == 0){
				Toast.makeText(app, "请选择车辆", Toast.LENGTH_SHORT).show();
				return;
			}
			// The check reads app's service reference while commands go through the fragment
			// field; onServiceConnected fills both from the same object.
			if(app.mBluetoothLeService == null || app.mBluetoothLeService.getSecretflg() != 1){
				Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
				return;
			}
    		boolean ble_dia = true;
    		// With no stored "dialog" preference, confirmation stays on.
    		if(cache.getAsObject("dialog") == null){
    			ble_dia = true;
    		}else{
    			ble_dia = (Boolean) cache.getAsObject("dialog");
    		}
			// Each case passes popueDialog the code (0 to 7) that its switch maps back to the same
			// command, so codes and cases must change together.
			switch(v.getId()){
    		case R.id.button_unlock:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_whether, R.string.main_becareful01, 0);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_UNLOCK,0);//解锁
    			}
    			break;
    		case R.id.button_lock:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_whether02, R.string.main_becareful01, 1);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_LOCK,0);//上锁
    			}
    			break;
    		case R.id.button_rise:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_becareful09, R.string.main_becareful01, 2);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.R_WIN,0);//升窗
    			}
    			break;
    		case R.id.button_down:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_becareful13, R.string.main_becareful01, 3);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.D_WIN,0);//降窗
    			}
    			break;
    		case R.id.button_find:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_becareful14, R.string.main_becareful03, 4);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_FIND,0);//寻车
    			}
    			break;
    		case R.id.button_trunk:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_trunktip, R.string.main_becareful01, 5);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.TRUNK,0);//尾箱
    			}
    			break;
    		case R.id.button_start:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_start, R.string.main_becareful01, 6);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_START,0);//启动
    			}
    			break;
    		case R.id.button_stop:
    			if(ble_dia){
    				popueDialog(getActivity(), R.string.main_becareful04, R.string.main_becareful01, 7);
    			}else{
    				mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_UNSTART,0);//熄火
    			}
    			break;
    		}
    	}
    };
    /**
     * Listener for the car switcher, the link toggle, auto-lock and key management.
     */
    View.OnClickListener vcl=new View.OnClickListener(){
    	@Override
		public void onClick(View v) {
    		switch(v.getId()){
    		case R.id.change_device:
    			// First click opens the car list and flips the arrow icon; a click while it is
    			// open dismisses it.
    			if(carpopupWindow == null){
	    			select_car_dialog.setBackgroundResource(R.drawable.btn_up);
	        	    getActivity().runOnUiThread(new Runnable(){
	        	    	@Override
	        			public void run(){
	        	    		carpopupWindow = showTipPopupWindow(v);
	        			}
	        	    });
    			}else{
    				carpopupWindow.dismiss();
    			}
    			break;
    		case R.id.auto_bleConnection:
    			// A click that CommonUtils.isFastClick(2) reports as too soon is dropped; the
    			// warning toast shows only while CommonUtils.msgflg is below 3.
    			if(CommonUtils.isFastClick(2)){
    				if(CommonUtils.msgflg<3){
    					Toast.makeText(app, "请勿连续点击", Toast.LENGTH_SHORT).show();
    				}
    				return;
    			}
    			if(app.devid == 0){
    				Toast.makeText(app, "请选择车辆", Toast.LENGTH_SHORT).show();
    			}else if(app.ble_mac.equals("") || app.ble_mac.equals("0") || app.bt_key.equals("") ){
    				Toast.makeText(app, "车辆信息不全", Toast.LENGTH_SHORT).show();
    			}else{
    				// Vibration and sound feedback both default to on when their cache entries are
    				// missing.
    				boolean ble_vib = true;
    				if(cache.getAsObject("vibrate") == null){
    					ble_vib = true;
    				}else{
    					ble_vib = (Boolean) cache.getAsObject("vibrate");
    				}
    				boolean ble_voi = true;
    				if(cache.getAsObject("voice") == null){
    					ble_voi = true;
    				}else{
    					ble_voi = (Boolean) cache.getAsObject("voice");
    				}
    			// Disconnected before the click: start a manual connect; otherwise the click
    			// disconnects.
    			if(mBluetoothLeService.state.isbledisconnected()){//点击连接之前处于断开状态，进行搜索连接
    				// With the adapter off the user gets the enable prompt and must click again
    				// afterwards; no scan is started.
    				if(!mBluetoothLeService.isBleopen()){
    					openBluService();
    					return;
    				}
    				// Scanning needs location permission on newer Android; the click ends after
    				// the request and must be repeated once it is granted.
    				if(ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
    					String[] mPermissionList = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    	    			ActivityCompat.requestPermissions(getActivity(), mPermissionList,0);
    	    			return;
    	    		}
    				// Order: loading dialog, connecting state 8, key id with mode 0, add-car off,
    				// scan, then a fresh 15 s timeout replacing any pending one.
    				MyDialog = showpublicDialogloading(getActivity(), R.string.ota_connectting);
    				mBluetoothLeService.state.setbleconnecting(8);
					app.mBluetoothLeService.setKeyid(app.key_id,0);
    				mBluetoothLeService.setAddcar(false);
    				mBluetoothLeService.starscan();
    				//连接超时计时 15s
    				mesHandler.removeMessages(BLEMESSAGESCANSTART);
    			    mesHandler.sendEmptyMessageDelayed(BLEMESSAGESCANSTART, 15000);   
    			    System.out.println("这里连接的蓝牙 === 1400");
    			    if(ble_vib){
						vibration();
					}
    			    if(ble_voi){
    			    	sound.play(5);
    			    }
					// Marks this attempt as user-started so its result message shows a dialog.
					fragment_show = true;
    				}
    			else if(!mBluetoothLeService.state.isbledisconnected()){//点击连接之前处于连接状态，点击断开
    				Log.e("蓝牙断开", "执行到了这里4");
    				// Disconnects, clears the secret flag and closes, so carstate and button_en
    				// then see a fully reset link.
    				mBluetoothLeService.disconnect();
    				mBluetoothLeService.setSecretflg(0);
    				mBluetoothLeService.ble_close();
    				if(mBluetoothLeService != null){
    					if(ble_vib){
    						vibration();
    					}
    					if(ble_voi){
    						sound.play(6);
    					}
    				}
    			}
    			// At 3 a timeout reports failure instead of retrying, and a later link broadcast
    			// schedules the success dialog.
    			isFirstConBle = 3;//主动点击，取消被动连接。
    			// Tag 7 is one of those that disable all command buttons before car_button_set
    			// re-applies the server settings.
    			button_en(false,7);
    			}
    			break;
    		// Auto-lock opens only with a confirmed link, for the car's owner (lendid 0) and for a
    		// non-zero user_role.
    		case R.id.auto_lock:
    			if(app.devid == 0){
    				Toast.makeText(app, "请选择车辆", Toast.LENGTH_SHORT).show();
    			}else if(mBluetoothLeService == null || mBluetoothLeService.getSecretflg() != 1){
    				Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
    			}else if(app.lendid != 0){//被授权用户无权限进入
        			Toast.makeText(app, "授权用户无权进入", Toast.LENGTH_SHORT).show();
        		}else if(app.user_role == 0){//测试用户无权限进入
        			Toast.makeText(app, "测试用户无权使用", Toast.LENGTH_SHORT).show();
        		}else{
    				Intent intent = new Intent(app,AutoLockActivity.class);
    				startActivity(intent);
        		}
    			break;
    		// Same owner and role checks as auto-lock, but no link is needed.
    		case R.id.key_manage:
    			if(app.devid == 0){
    				Toast.makeText(app, "请选择车辆", Toast.LENGTH_SHORT).show();
    			}else if(app.lendid != 0){//被授权用户无权限进入
        			Toast.makeText(app, "授权用户无权进入", Toast.LENGTH_SHORT).show();
        		}else if(app.user_role == 0){//测试用户无权限进入
        			Toast.makeText(app, "测试用户无权使用", Toast.LENGTH_SHORT).show();
        		}else{
    				Intent intent = new Intent(app,KeyManageActivity.class);
    				startActivity(intent);
        		}
    			break;
    		}
		};
    };
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

        	try{
	            //判断手机是否支持BLE
	            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {  
	            	DialogUtil.showDialogSingleButton(getActivity(),  
	            			"您的手机不支持低功耗蓝牙！",getResources().getString(R.string.i_know),new OnClickListener(){
	                                @Override
	                                public void onClick(View v) {
	                                	getActivity().finish();
	                                }})  ; 
	                 return;  
	            }
	            // On the first bind the service comes from the binder and is stored on app; later
	            // binds reuse the existing field.
	            if(mBluetoothLeService==null){
	            	app.setBluetoothLeService(((BluetoothLeService.LocalBinder) service).getService());	           
	            	mBluetoothLeService = app.getBluetoothLeService();	
	            	System.out.println("======= 这里绑定蓝牙服务");
	            }
		        // A failed initialize finishes the activity; otherwise the adapter is either
		        // turned on via the prompt or, if on, an automatic connect follows in 1.5 s.
		        if (!mBluetoothLeService.initialize()) {
		            Log.e(TAG, "Unable to initialize Bluetooth");
		            getActivity().finish();
		        }else{
		        	mBluetoothLeService.sendBroadcast_flag = false;
					if(!mBluetoothLeService.isBleopen()){
						openBluService();
					}else{
						// Removing before posting keeps at most one connect message queued when
						// several triggers fire together.
						mesHandler.removeMessages(BLEMESSAGECONNECTBLE);
					    mesHandler.sendEmptyMessageDelayed(BLEMESSAGECONNECTBLE, 1500);   
					}
		        }
		        Log.e(TAG,"initialize Bluetooth");
        	}catch(Exception e){Log.e(TAG,"Try--onServiceConnected");}
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the fragment field is cleared; the reference stored on app is left as it was.
            mBluetoothLeService = null;
        }
    };

	/**
	 * 添加蓝牙状态广播监听
	 * STATE_OFF 手机蓝牙关闭
	 * STATE_TURNING_ON 手机蓝牙正在开启
	 * STATE_ON 手机蓝牙开启
	 * STATE_TURNING_OFF 手机蓝牙正在关闭
	 */
	private BroadcastReceiver systemBlueStateChangeReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing state extra yields ERROR and falls into the default case.
			int action = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			System.out.println("tag action======"+action);
			switch (action) {
			// Adapter off: mark disconnected, clear request and the server car status and
			// settings, drop the secret flag and close; tag 9 disables all command buttons.
			case BluetoothAdapter.STATE_OFF:
				Log.d("tag", "STATE_OFF 手机蓝牙关闭");
				mBluetoothLeService.state.setbledisconnected();
				request=0;
				app.web_carstatus = null;
				app.web_carset = null;
				mBluetoothLeService.setSecretflg(0);
				mBluetoothLeService.ble_close();
				button_en(false,9);
				break;
			case BluetoothAdapter.STATE_TURNING_OFF:
				Log.d("tag", "STATE_TURNING_OFF 手机蓝牙正在关闭");
				break;
			case BluetoothAdapter.STATE_TURNING_ON:
				Log.d("tag", "STATE_TURNING_ON 手机蓝牙正在开启");
				break;
			// Adapter back on: reset the counter so the next timeout can retry, and connect after
			// 1.5 s.
			case BluetoothAdapter.STATE_ON:
				Log.d("tag", "STATE_ON 手机蓝牙开启");
				isFirstConBle = 0;
				mesHandler.removeMessages(BLEMESSAGECONNECTBLE);
			    mesHandler.sendEmptyMessageDelayed(BLEMESSAGECONNECTBLE, 1500); 
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Bound to the main looper, so every case may touch views directly.
	 */
	private Handler mesHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case BLEMESSAGESCANOK:	
				if(MyDialog != null && MyDialog.isShowing()){
					MyDialog.dismiss();
				}
				if(fragment_show){
					DialogUtil.showDialogSingleButton(getActivity(),getResources().getString(R.string.ota_key_failure),getResources().getString(R.string.i_know),new OnClickListener(){
			            @Override
			            public void onClick(View v) {
			            }});  
				}
				fragment_show = false;
				break;
			case BLEMESSAGESCANSTART:
				System.out.println("10秒到了 === " + mBluetoothLeService.state.isbleconnected());
				// Adapter on but no confirmed link after 15 s. At isFirstConBle 1 the link is
				// marked down and a retry is posted in 800 ms, skipping the teardown below; at 2
				// it tears down without a dialog; otherwise it also reports failure.
				if(mBluetoothLeService.isBleopen() && mBluetoothLeService.getSecretflg() != 1){
					mBluetoothLeService.state.setbledisconnected();
					if(isFirstConBle == 1){
						mesHandler.sendEmptyMessageDelayed(BLEMESSAGECONNECTBLE, 800); 
						return;
					}else if(isFirstConBle != 2){
						mesHandler.sendEmptyMessage(BLEMESSAGEOTAERROR);
					}
					mBluetoothLeService.setSecretflg(0);
					mBluetoothLeService.disconnect();
					mBluetoothLeService.ble_close();
					button_bleConnection.setBackgroundResource(R.drawable.bt_icon_h);
					auto_bleConnection.setBackgroundResource(R.drawable.blue_auto_close);
					System.out.println("改一下连接蓝牙图片 === 1687");
				}else if(!mBluetoothLeService.isBleopen()){
					mBluetoothLeService.state.setbledisconnected();
					if(isFirstConBle == 1){
						return;
					}else if(isFirstConBle != 2){
						mesHandler.sendEmptyMessage(BLEMESSAGEOTAERROR);				
					}
					mBluetoothLeService.setSecretflg(0);
					mBluetoothLeService.ble_close();
					button_bleConnection.setBackgroundResource(R.drawable.bt_icon_h);
					auto_bleConnection.setBackgroundResource(R.drawable.blue_auto_close);
					System.out.println("改一下连接蓝牙图片 === 877");
				}
				break;
			case BLEMESSAGECONNECTBLE:
				// Counter goes 0→1 on the first attempt, 1→2 on the retry and then stays at 3; it
				// rises even when the check below returns early.
				if(isFirstConBle < 3){
					isFirstConBle ++;
				}
				if(app.ble_mac.equals("") || app.ble_mac.equals("0") || app.bt_key.equals("") ){
					return;
				}
				System.out.println("去链接了嘛=="+mBluetoothLeService.state.isbledisconnected()+"=="+app.ble_addr+"=="+app.ble_mac+"==="+mBluetoothLeService.isBleopen());
				// Connects only when the link is down, the adapter is on and a car is selected
				// (devid > 0).
				if((mBluetoothLeService.state.isbledisconnected())&&mBluetoothLeService.isBleopen()&&(app.devid > 0)){//去连接车辆蓝牙
					// Missing location permission aborts this attempt; nothing reposts it, so the
					// next trigger must come from onResume, the adapter or a sync.
					if(ContextCompat.checkSelfPermission(app, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
    					String[] mPermissionList = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    	    			ActivityCompat.requestPermissions(getActivity(), mPermissionList,0);
    	    			return;
    	    		}
					// Unlike the manual path, this passes connecting state 9 and key-id mode 1;
					// button_en tag 8 leaves command buttons to car_button_set.
					mBluetoothLeService.state.setbleconnecting(9);
					app.mBluetoothLeService.setKeyid(app.key_id,1);
	   				mBluetoothLeService.setAddcar(false);
	   				mBluetoothLeService.starscan();
	   				System.out.println("这里连接的蓝牙 === 1631");
	   				button_en(false,8);
					mesHandler.removeMessages(BLEMESSAGESCANSTART);
	   			    mesHandler.sendEmptyMessageDelayed(BLEMESSAGESCANSTART, 15000);
				}
				break;
			case BLEMESSAGEOTAOK:
				// Success result: close the loading dialog and, for a user-started connect only,
				// show the success notice.
				if(MyDialog != null && MyDialog.isShowing()){
					MyDialog.dismiss();
				}
				if(fragment_show){
					DialogUtil.showDialogSingleButton(getActivity(),getResources().getString(R.string.ota_success),getResources().getString(R.string.i_know),new OnClickListener(){
			            @Override
			            public void onClick(View v) {
			            }});  
				}
				fragment_show = false;
				break;
			case BLEMESSAGEOTAERROR:
				// Failure result, handled like success but with the ota_failure text.
				if(MyDialog != null && MyDialog.isShowing()){
					MyDialog.dismiss();
				}
				if(fragment_show){
					DialogUtil.showDialogSingleButton(getActivity(),getResources().getString(R.string.ota_failure),getResources().getString(R.string.i_know),new OnClickListener(){
			            @Override
			            public void onClick(View v) {
			            }});  
				}
				fragment_show = false;
				break;
			case BLEMESSAGESCANBLEDISCONNECTED:
				System.out.println("蓝牙断开---mGattCallback --case11 "+mBluetoothLeService.isBleopen());
				// Acts only when the adapter is off; the reset matches the one in the adapter-off
				// receiver.
				if(!mBluetoothLeService.isBleopen()){
					request=0;
					mBluetoothLeService.state.setbledisconnected();
			        mBluetoothLeService.setSecretflg(0);
					mBluetoothLeService.ble_close();
					button_en(false,6);
				}
				break;	
			default:
				break;
			}
		}
	};
	/**
	 * Reads every extra from each state broadcast; any exception is logged and the rest of that
	 * broadcast is skipped.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try{
	            String action = intent.getAction();
	            Log.d(TAG, "mGattUpdateReceiver:onReceive");
	            boolean bluestate = intent.getBooleanExtra("bluestate", false);
	            boolean islinked = intent.getBooleanExtra("islinked", false);
	            intent.getIntExtra("islinksuccess", 0);
	            int control = intent.getIntExtra("control", 0);
	            String hello = intent.getStringExtra("hello");
	            int voltage1 = intent.getIntExtra("voltage", 0);
	            System.out.println("收到广播了吗==="+action+"=="+islinked+bluestate+control+hello+voltage1);
	            // A link cancels the 15 s timeout and enables controls with isclickable true.
	            if(islinked){
	            	mesHandler.removeMessages(BLEMESSAGESCANSTART);
	            	button_en(true,1);
	            	// Above 2 (user-started or after the cap) a success dialog follows in 1800 ms;
	            	// otherwise it jumps to 3 so later timeouts report failure instead of
	            	// retrying.
	            	if(isFirstConBle > 2){//连接蓝牙比较晚，出现信息框遮挡
	            		mesHandler.sendEmptyMessageDelayed(BLEMESSAGEOTAOK, 1800); 
	            	}else{
	            		isFirstConBle = 3;
	            	}
	            	System.out.println("打印一下广播 -------这里终于连接上了 去掉 meshandle 15 === 714");
	            }
	            if(voltage1 != 0){
	               	// Voltage arrives in tenths of a volt: 125 is shown as "12.5"; 0 leaves the
	               	// current text.
	               	voltage.setText(String.valueOf(((double)voltage1)/10));
	            }
	            // A "status" message refreshes buttons from the newly received car settings.
	            if(!TextUtils.isEmpty(hello) && "status".equals(hello)){
					car_button_set();
        		}
	            if(control > 0){
	    			// Device refusal codes 1 to 3 each map to a toast; other values are ignored.
	    			switch(control){
	    			case 1:
	    				Toast.makeText(app, "设备已停用，请联系车主", Toast.LENGTH_SHORT).show();
	    				break;
	    			case 2:
	    				Toast.makeText(app, "设备无此功能", Toast.LENGTH_SHORT).show();
	    				break;
	    			case 3:
	    				Toast.makeText(app, "设备忙,请稍后重试", Toast.LENGTH_SHORT).show();
	    				break;
	    			}
	    		}
	            // Runs after every broadcast so a lost or unconfirmed link resets the screen.
	            carstate();
        	}catch(Exception e){Log.e(TAG,"Try--mGattUpdateReceiver");}
        }
    };
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	System.out.println("mycar-onCreateView==========");
		View rootView = inflater.inflate(R.layout.frame_car,container,false);
		app=(CtrApp) getActivity().getApplication();
		cache = ACache.get(app);
		sound=new Sound(app);
		Intent gattServiceIntent = new Intent(app, BluetoothLeService.class);
		getActivity().bindService(gattServiceIntent, mServiceConnection, Activity.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
		getActivity().registerReceiver(systemBlueStateChangeReceiver, filter);
		change_device=(LinearLayout)rootView.findViewById(R.id.change_device);
		carno_text=(TextView)rootView.findViewById(R.id.carno_text);
		select_car_dialog=(ImageView)rootView.findViewById(R.id.select_car_dialog);
		voltage=(TextView)rootView.findViewById(R.id.voltage);
		button_bleConnection=(ImageView)rootView.findViewById(R.id.button_bleConnection);
		button_acc=(ImageView)rootView.findViewById(R.id.button_acc);
		button_unlock=(Button)rootView.findViewById(R.id.button_unlock);
		button_lock=(Button)rootView.findViewById(R.id.button_lock);
		button_find=(Button)rootView.findViewById(R.id.button_find);
		button_rise=(Button)rootView.findViewById(R.id.button_rise);
		button_down=(Button)rootView.findViewById(R.id.button_down);
		button_trunk=(Button)rootView.findViewById(R.id.button_trunk);
		button_start=(Button)rootView.findViewById(R.id.button_start);
		button_stop=(Button)rootView.findViewById(R.id.button_stop);
		auto_bleConnection=(ImageView) rootView.findViewById(R.id.auto_bleConnection);
		auto_lock=(ImageView) rootView.findViewById(R.id.auto_lock);
		key_manage=(ImageView) rootView.findViewById(R.id.key_manage);
		change_device.setOnClickListener(vcl);
		auto_bleConnection.setOnClickListener(vcl);
		button_unlock.setOnClickListener(ocl);
		button_lock.setOnClickListener(ocl);
		button_find.setOnClickListener(ocl);
		button_rise.setOnClickListener(ocl);
		button_down.setOnClickListener(ocl);
		button_trunk.setOnClickListener(ocl);
		button_start.setOnClickListener(ocl);
		button_stop.setOnClickListener(ocl);
		auto_lock.setOnClickListener(vcl);
		key_manage.setOnClickListener(vcl);
		// With a car selected, all command buttons start disabled until the link and settings
		// arrive; key_id "0" marks the owner's own key, which alone unlocks auto-lock and key
		// management.
		if(app.devid > 0){
			button_en(false,0);
			if(app.key_id.equals("0")){//是不是主车的 钥匙
				auto_lock.setEnabled(true);
				key_manage.setEnabled(true);
			}else{
				auto_lock.setEnabled(false);
				key_manage.setEnabled(false);
			}
		}
		return rootView;
	};
	/**
	 * count only tags the caller in the log, except that 0, 6, 7, 9 and 11 first disable all
	 * command buttons. b becomes app.isclickable, which carstate reads. Icons follow the link:
	 * secret flag 1 shows connected; connecting or connected without it shows the auto icon on but
	 * the link icon off and clears voltage; otherwise both are off. car_button_set runs last, so
	 * when server settings exist their per-feature flags decide the final enabled state.
	 */
	private void button_en(boolean b,int count){
		System.out.println("哪里执行的=="+count);
		if((count == 6)||(count == 7) ||(count == 0)||(count == 9)||(count == 11)){
			button_unlock.setEnabled(false);
			button_lock.setEnabled(false);
			button_find.setEnabled(false);
			button_rise.setEnabled(false);
			button_down.setEnabled(false);
			button_trunk.setEnabled(false);
			button_start.setEnabled(false);
			button_stop.setEnabled(false);
		}
		app.isclickable = b;
		if((mBluetoothLeService != null)&&(mBluetoothLeService.state != null)){
			if(mBluetoothLeService.getSecretflg() == 1){
				button_bleConnection.setBackgroundResource(R.drawable.bt_icon_n);
				auto_bleConnection.setBackgroundResource(R.drawable.blue_auto_open);
				System.out.println("改一下连接蓝牙图片 === 174");
			}else if((mBluetoothLeService.state.isbleconnecting()) ||(mBluetoothLeService.state.isbleconnected())){
				button_bleConnection.setBackgroundResource(R.drawable.bt_icon_h);
				auto_bleConnection.setBackgroundResource(R.drawable.blue_auto_open);
				button_acc.setBackgroundResource(R.drawable.bt_icon_h);
				System.out.println("改一下连接蓝牙图片 === 177");
				voltage.setText("--");
			}else{
				button_bleConnection.setBackgroundResource(R.drawable.bt_icon_h);
				auto_bleConnection.setBackgroundResource(R.drawable.blue_auto_close);
				button_acc.setBackgroundResource(R.drawable.bt_icon_h);
				System.out.println("改一下连接蓝牙图片 === 180");
				voltage.setText("--");
			}
		}
		car_button_set();
	}
	
	private void openBluService(){
		System.out.println("openbluservice======");
		// Asks the system to turn Bluetooth on; the answer reaches onActivityResult with
		// REQUEST_ENABLE_BT.
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);  
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT); 
	}
	
	@Override  
	public void onResume() {
	    super.onResume();
	    // Shows the last known car number, then refreshes it from the server; the sync callback
	    // later updates the same text.
	    carno_text.setText("".equals(app.carno) ? "未选择车辆" : app.carno);
	    doPostappSyncUserInfo();
	    System.out.println("mycar-onResume==========");
	    try{
	    	Log.e(TAG,"993 onResume:mDeviceAddress=''"+" "+app.ble_addr);
	    	if((app.ble_addr != null) && (app.ble_addr.length() > 0)) {
	        	Log.e(TAG,"1003 onResume:mDeviceAddress=''");
	    	}else if (app.ble_addr.equals("")) {
	        	if (mBluetoothLeService != null) {
	        		mBluetoothLeService.disconnect();
	        		mBluetoothLeService.setSecretflg(0);
	        		Log.e("蓝牙断开", "1017 onResume:BluetoothLeService disconnect");
	        		Log.e(TAG,"onResume:BluetoothLeService disconnect");
	        	}
	        	button_en(false,5);
	        	Log.e(TAG,"button_en==false5");
	    	}
	    			
	    	if(mBluetoothLeService != null){
	    				mBluetoothLeService.sendBroadcast_flag = false;
	    	}
	    }catch(Exception e){Log.e(TAG,"Try--onResume1");}
	    try{
	    	// Only this app's own broadcasts reach it: their sender must hold the app's permission.
	    	getActivity().registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
	    	System.out.println("mBluetoothLeService === "+mBluetoothLeService+";mDeviceAddress === "+app.ble_addr);
	    	// Connected: enable; otherwise disable, and if fully disconnected reset the counter
	    	// and try an automatic connect in 1 s.
	    	if(mBluetoothLeService != null){
	    		if(mBluetoothLeService.state.isbleconnected()){
	    			button_en(true,10);
	    		}else{
	    			button_en(false,12);
	    			if(mBluetoothLeService.state.isbledisconnected()){
	    				isFirstConBle = 0;
	    				mesHandler.removeMessages(BLEMESSAGECONNECTBLE);
	    			    mesHandler.sendEmptyMessageDelayed(BLEMESSAGECONNECTBLE, 1000);
	    			}
	    		}
	    	}
	    	if(mBluetoothLeService != null){
				// Prompts again each resume while the adapter is off, unless the user has declined
				// once.
				if(!mBluetoothLeService.isBleopen() && request != -1){
					openBluService();
					return;
				}
			}
	    }catch(Exception e){Log.e(TAG,"Try--onResume");}
	    
	}
	@Override	
	public void onStart() {
	    super.onStart();
	}
	@Override	
	public void onPause() {
	    super.onPause();
	    // onResume registers the link receiver again.
	    try{
	    	getActivity().unregisterReceiver(mGattUpdateReceiver);
	    }catch(Exception e){Log.e(TAG,"onPause");}
	}
	@Override	
	public void onDestroy() {
	    super.onDestroy();
	    cache = null;
	    dialg = null;
	    MyDialog = null;
	    if(sound != null){
			sound.Close();
			sound = null;
		}
	    try{
	    	mesHandler.removeMessages(BLEMESSAGESCANSTART);
	    	mesHandler.removeMessages(BLEMESSAGECONNECTBLE);
	    	mesHandler.removeMessages(BLEMESSAGESCANBLEDISCONNECTED);
	    	mesHandler.removeMessages(BLEMESSAGEOTAOK);
	    	mesHandler.removeMessages(BLEMESSAGEOTAERROR);
	    	mesHandler = null;
	    	
	    	Log.e("蓝牙断开", "onDestroy: 执行了ble_close");
	    	if(mBluetoothLeService != null){
	    		mBluetoothLeService.ble_close();
	    	}
	    	getActivity().unbindService(mServiceConnection);
	    	getActivity().unregisterReceiver(systemBlueStateChangeReceiver);
	    	mBluetoothLeService = null;	
	    }catch(Exception e){Log.e(TAG,"onDestroy");}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG,"onactivityresult=="+requestCode);
		try{
			// Only results of the enable prompt change request; other request codes are ignored.
			if (requestCode==REQUEST_ENABLE_BT && resultCode==Activity.RESULT_CANCELED) {  
				Log.e(TAG,"requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED");
		        // request -1 records that the user declined to turn Bluetooth on, so onResume
		        // stops prompting. It returns to 0 when the adapter goes off or the link is reset.
		        request=-1;
		    }else if (requestCode==REQUEST_ENABLE_BT && resultCode==Activity.RESULT_OK) {  
		        // Accepting the prompt does not itself connect; the adapter's STATE_ON broadcast
		        // schedules that.
		        request=1;
		    }
    	}catch(Exception e){Log.e(TAG,"Try--onActivityResult");}
	}
	
	/**
	 * Checks the link after every broadcast on the UI thread. It keeps the state when the secret
	 * flag is not 3 and either is 1 or isclickable is false; then a disconnected or connecting
	 * link forces isclickable false and refreshes buttons. Anything else (flag 3, or flag not 1
	 * while isclickable is true) takes the reset branch. Example: a link broadcast sets
	 * isclickable true, and if the flag is still 0 the next call resets the link.
	 */
	private void carstate(){
		try{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG,"ble."+mBluetoothLeService.state.isbleconnected()+mBluetoothLeService.state.isbledisconnected()+mBluetoothLeService.state.isbleconnecting()+app.isclickable);
					if((mBluetoothLeService.getSecretflg() != 3)
							&& ((mBluetoothLeService.getSecretflg() == 1)
							|| (!app.isclickable))){
						if(mBluetoothLeService.state.isbledisconnected()
								|| mBluetoothLeService.state.isbleconnecting()){
							app.isclickable = false;
							car_button_set();
						}
					}else{//断开的蓝牙状态，复位
						request=0;
						app.web_carstatus = null;
						app.web_carset = null;
						mBluetoothLeService.setSecretflg(0);
						mBluetoothLeService.ble_close();
						button_en(false,9);
					}
			    }
			});
		}catch(Exception e){Log.e(TAG,"Try--carstate");
		e.printStackTrace();}	
	}
	
	/**
	 * Maps server state to buttons. A non-zero engine value lights the ACC icon. In web_carset
	 * each feature flag of 0 or 255 disables its button; optInt yields 0 for a missing key, so
	 * absent flags disable too. Find stays enabled if either find_set or sound_set is usable;
	 * acc_set governs both start and stop. With no settings every command button is disabled.
	 */
	private void car_button_set(){
		try{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e(TAG,"carset-runOnUiThread更新=");
					if(app.web_carstatus != null){
						if(app.web_carstatus.optInt("engine")!=0){
							button_acc.setBackgroundResource(R.drawable.bt_icon_n);
						}else{
							button_acc.setBackgroundResource(R.drawable.bt_icon_h);
						}
					}else{
						button_acc.setBackgroundResource(R.drawable.bt_icon_h);
					}
					if(app.web_carset != null){
						int acc_set = app.web_carset.optInt("acc_set");
						int rise_set = app.web_carset.optInt("rise_set");
				    	int down_set = app.web_carset.optInt("down_set");
				    	int unlock_set = app.web_carset.optInt("unlock_set");
				    	int lock_set = app.web_carset.optInt("lock_set");
				    	int find_set = app.web_carset.optInt("find_set");
				    	int trunk_set = app.web_carset.optInt("trunk_set");
				    	int sound_set = app.web_carset.optInt("sound_set");
				    	accline_set = app.web_carset.optInt("accline_set");
		    			if((unlock_set == 0) || (255 == unlock_set)){
		    				button_unlock.setEnabled(false);
		    			}else{
		    				button_unlock.setEnabled(true);
		    			}
		    			if((lock_set == 0) || (255 == lock_set)){
		    				button_lock.setEnabled(false);
		    			}else{
		    				button_lock.setEnabled(true);
		    			}
		    			if(((find_set == 0) || (255 == find_set)) && ((sound_set == 0) || (255 == sound_set))){
		    				button_find.setEnabled(false);
		    			}else{
		    				button_find.setEnabled(true);
		    			}
		    			if((trunk_set == 0) || (255 == trunk_set)){
		    				button_trunk.setEnabled(false);
		    			}else{
		    				button_trunk.setEnabled(true);
		    			}
		    			if((acc_set == 0) || (255 == acc_set)){
		    				button_start.setEnabled(false);
		    				button_stop.setEnabled(false);
		    			}else{
		    				button_start.setEnabled(true);
		    				button_stop.setEnabled(true);
		    			}
		    			if((rise_set == 0) || (255 == rise_set)){
		    				button_rise.setEnabled(false);
		    			}else{
		    				button_rise.setEnabled(true);
		    			}
		    			if((down_set == 0) || (255 == down_set)){
		    				button_down.setEnabled(false);
		    			}else{
		    				button_down.setEnabled(true);
		    			}
					}else{
						button_unlock.setEnabled(false);
						button_lock.setEnabled(false);
						button_find.setEnabled(false);
						button_trunk.setEnabled(false);
						button_start.setEnabled(false);
						button_stop.setEnabled(false);
						button_rise.setEnabled(false);
						button_down.setEnabled(false);
						accline_set = 0;
					}
				}
			});
		}catch(Exception e){Log.e(TAG,"Try--carset");
		e.printStackTrace();}	
	}
	
	/**
	 * Receives just the service's state-change action; the permission check is passed separately
	 * at registration.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.STATECHANG);
        return intentFilter;
    }
	private void vibration(){
		Vibrator vibrator = (Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE);
		// Vibrates for 300 ms.
		vibrator.vibrate(300);//设置震动时间，毫秒单位
	}
    /**
     * Queues a signed POST and returns at once; the response is handled later on the main thread
     * and reaches callers only through the app fields it sets. The returned string is constant.
     */
    public String doPostappSyncUserInfo() {		
		String requestURL = app.apiaddr + "aodsmart/appSyncUserInfo";
		
		StringRequest sr = new StringRequest(Request.Method.POST, requestURL,
				new Response.Listener<String>() 
				{
					@Override
					public void onResponse(String response) {
						
						Log.d("aabbcc","doPostappSyncUserInfo==response");
						
						try {
							JSONObject responseObject = new JSONObject(response);
							int status = responseObject.getInt("status");
							
							// Any status other than 200 or 401 is ignored.
							if (status == 200) {
								JSONObject loginResponse = responseObject.getJSONObject("data");
								
								if (loginResponse != null) {
									
									// getString throws when the token is absent, which jumps to
									// the outer JSONException handler and skips every update
									// below.
									String token = loginResponse.getString("token");
									
									if (!TextUtils.isEmpty(token)) {
										app.token = token;								
									}
									
									app.wss_sendmsg(app.token); 
									app.user_role = loginResponse.optInt("user_role"); 
									JSONObject user_auth_Object = loginResponse.optJSONObject("user_auth");
									if (user_auth_Object != null) { 
										// test_auth is true only when user_auth has key "1" with a
										// value longer than one character; a missing object or
										// shorter value gives false.
										String test_value = user_auth_Object.optString("1"); 
										if (test_value != null && test_value.length() > 1){
											app.test_auth = true;
										}else{
											app.test_auth = false;
										}
									}else{
										app.test_auth = false;
									}
									//车设备绑定状态
									
									try{
										JSONObject carInfoObject = loginResponse.optJSONObject("carInfo");
										
										if (carInfoObject != null) {
											app.carno = carInfoObject.getString("carno");
											JSONObject devInfoObject = carInfoObject.optJSONObject("DevInfo");
											if(devInfoObject != null){
												app.devid = devInfoObject.getInt("devid");
												app.sn = devInfoObject.getString("sn");
												app.service_time = devInfoObject.getLong("service_time");
												app.bt_key = devInfoObject.getString("ble_key");
												// An expiry dialog is considered only for a non-zero
												// service_time and only when none is open.
												if((0 != app.service_time) && (app.carno != null)){
													if(dialg == null){
														showRechargeDialog(getActivity(),devInfoObject.getInt("expired_days"));
													}
													
												}
												// Spaces are stripped and four zeros prepended, so a
												// twelve-digit hex address becomes sixteen digits,
												// the eight bytes converted to a long and stored as
												// its decimal string.
												byte[] testAddress = ConvertUtils.hexStr2Bytes("0000"+devInfoObject.getString("ble_mac").replace(" ",""));
												app.ble_mac = String.valueOf(ConvertUtils.byteArray2long(testAddress));
												SharedPreferences settings = getActivity().getSharedPreferences("login", Context.MODE_PRIVATE);
												// Stored address is keyed by the device serial in
												// the "login" preferences; an empty result makes
												// onResume drop the link.
												app.ble_addr = settings.getString(app.sn, "");
												System.out.println("==找到了22 == "+app.ble_addr+"==="+app.sn);
											}
											
											JSONObject borrowInfoObject = carInfoObject.optJSONObject("BorrowInfo");
											// A borrow record makes this user a lender's guest
											// with that key id; without it the user owns the car
											// and uses key "0".
											if(borrowInfoObject != null){
												app.lendid = 1;
												app.key_id = borrowInfoObject.getString("key_id_dec");
												System.out.println("打印一下这个keyid66=="+app.key_id);
											}else{
												app.lendid = 0;
												app.key_id = "0"; //自已车的keyid
												System.out.println("打印一下这个keyid77=="+app.key_id);
											}
											if(app.key_id.equals("0")){
												auto_lock.setEnabled(true);
												key_manage.setEnabled(true);
											}else{
												auto_lock.setEnabled(false);
												key_manage.setEnabled(false);
											}
										}else{
											// No car bound: clear every device field and, if a
											// link exists or is forming, tear it down. Both icons
											// are enabled, but their click handlers still reject
											// devid 0.
											app.carno = "";
											app.devid = 0;
											app.sn = "";
											app.service_time = 0;
											app.ble_mac = "";
											app.ble_addr = "";
											app.bt_key = "";
											if ((app.mBluetoothLeService.state != null) && 
									    			(!app.mBluetoothLeService.state.isbledisconnected() || (app.mBluetoothLeService.getSecretflg() == 1))) {	
									    		app.mBluetoothLeService.disconnect();
									    		app.mBluetoothLeService.setSecretflg(0);
									    		app.mBluetoothLeService.ble_close();
									    		car_button_set();
									    	}
											auto_lock.setEnabled(true);
											key_manage.setEnabled(true);
										}
									}catch(Exception e){
										Log.e("aabbcc", "try-- doPostappSyncUserInfo -1" + e.getMessage(), e);
									}
									carno_text.setText("".equals(app.carno) ? "未选择车辆" : app.carno);
									app.saveuserinfo();
									
									if(mBluetoothLeService != null){
										// After a car switch, try one automatic connect 1 s later
										// if the link is down.
										if((app.mBluetoothLeService.state != null)&&(showPopup)&&(mBluetoothLeService.state.isbledisconnected())){
											showPopup = false;
											//自己尝试连接
											isFirstConBle = 0;
											mesHandler.removeMessages(BLEMESSAGECONNECTBLE);
										    mesHandler.sendEmptyMessageDelayed(BLEMESSAGECONNECTBLE, 1000);
										}
									}
								}

							} else if (status == 401) {
								String msg = responseObject.getString("message");
								
								//登录被踢
								Intent LocalIntent = new Intent("com.cxx.3300kt.LOCAL_BROADCAST");
								LocalIntent.putExtra("hello", "kick");
								//标识 异常登录
								LocalIntent.putExtra("tag", "normal");
								
								// Message is stored before the local broadcast so the receiver can
								// already read it.
								app.expiremsg = msg;
								
								LocalBroadcastManager.getInstance(app).sendBroadcast(LocalIntent);
								
							}
							
						} catch (JSONException e) {
							Log.e("aabbcc", "try-- doPostappSyncUserInfo -2" + e.getMessage(), e);
						}
					}
				}, 
				new Response.ErrorListener() 
				{
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are only logged; app fields keep their previous values.
						Log.e("aabbcc",error.getMessage(), error);
					}
				}
				) {
			@Override
			protected Map<String, String> getParams() {
				// Empty map; its toString, "{}", is the parameter text that gets signed.
				Map<String, String> map = new HashMap<String, String>();
				return map;
			}

			@Override 
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();

				// Timestamp in seconds; nonce is the millisecond time followed by a random
				// non-negative int.
				String timestamp = "" + System.currentTimeMillis()	/ 1000L;
				String nonce = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				// Signed over the nonce without the prefix that the header value adds.
				String signature = CtrApp.getmySignature(getParams().toString(), app.token, timestamp, nonce);

				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346"+ nonce);			
				headers.put("token", app.token);
				headers.put("signature", signature);

				return headers;
			}
		};
		
		app.getRequestQueue().add(sr);

		
		return "123";
	}
	
    private void popueDialog(Context context,int popmessage01,int popmessage02,final int ble_code) {
		// Content view is set after show(), because the dialog builds its own layout when first
		// shown and would replace an earlier one.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(R.layout.popup_public,null);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(view);
		
		TextView popup_message01 = (TextView) view.findViewById(R.id.popup_message01);
		popup_message01.setText(popmessage01);
		TextView popup_message02 = (TextView) view.findViewById(R.id.popup_message02);
		popup_message02.setText(popmessage02);
		
		((Button) view.findViewById(R.id.popup_ok)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Codes follow the order in ocl; an unknown code sends nothing, but the dialog
				// still closes.
				switch(ble_code){
				case 0:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_UNLOCK,0);//解锁
					break;
				case 1:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_LOCK,0);//上锁
					break;
				case 2:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.R_WIN,0);//升窗
					break;
				case 3:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.D_WIN,0);//降窗
					break;
				case 4:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_FIND,0);//寻车
					break;
				case 5:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.TRUNK,0);//尾箱
					break;
				case 6:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_START,0);//启动
					break;
				case 7:
					mBluetoothLeService.Ble_Cmdmsg(mBluetoothLeService.CAR_UNSTART,0);//熄火
					break;
				}
				dialog.dismiss();
			}
		});
		((Button) view.findViewById(R.id.popup_cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    }
    public PopupWindow showTipPopupWindow(final View view) {
    	final View popview = LayoutInflater.from(view.getContext()).inflate(R.layout.pop_carlist, null);
		// Measuring with unspecified sizes gives the list's natural height, which the placement
		// below uses.
		popview.measure(0,0);
		//获取屏幕的宽度
	    int popwidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
	    final PopupWindow popupWindow = new PopupWindow(popview,popwidth, ViewGroup.LayoutParams.WRAP_CONTENT, false);
	    // 设置背景不能删
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true); 
        popupWindow.setFocusable(false);
	    final GridView listv = (GridView) popview.findViewById(R.id.listview);
	    listv.setAdapter(new Main_Carlist_Adapter(getActivity()));
	    listv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				 Main_Carlist_Adapter adp=(Main_Carlist_Adapter) listv.getAdapter();
				 // Selecting a car closes the list, marks showPopup, and after 1.5 s disables all
				 // buttons (tag 11) and re-syncs so the new car's data loads.
				 select_car_dialog.setBackgroundResource(R.drawable.btn_down);
				 popupWindow.dismiss();
    			 showPopup = true;
    			 System.out.println("======弹框消失了啊---------33");
    			 adp.selectitem(position);
    			 //设置一个时间让刷新界面后数据加载出来。。。
    			 new Handler().postDelayed(new Runnable() {
    				    public void run() {
    				    	button_en(false,11);
        		    		doPostappSyncUserInfo();
    				    }
    			 }, 1500);
        	}
        });
	    //设置菜单显示的位置
	    int popH = view.getHeight()+popview.getMeasuredHeight()*2;
	    popupWindow.showAtLocation(view,Gravity.TOP,0,popH);
	    //监听窗口的消失事件
	    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
	    @Override
	     public void onDismiss() {
			select_car_dialog.setBackgroundResource(R.drawable.btn_down);
	     // Clearing the field 500 ms late means a tap on change_device that also closed the popup
	     // still finds it set and does not reopen it.
	     new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	carpopupWindow = null;
			 }
		    }, 500);
		  }
	    });
	    return popupWindow;
    }
    
    /**
	 * 设备已过期或即将到期时弹出充值提示框
	 * 
	 * @param context
	 * @param expired_days 大于0为已过期，否则为距到期的天数（取绝对值）
	 * @return 是否弹出了过期提示框
	 */
	private boolean showRechargeDialog(Context context,int expired_days) {
		
		// Once the near-expiry dialog has been dismissed, no expiry dialog appears again for this
		// fragment.
		if(1 == service_dialog_flg){
			return false;
		}

		// Expired: dismissing resets the flag, so the next sync can show the dialog again. Returns
		// true only here.
		if(expired_days > 0){
			
			dialg= DialogUtil.showDialog(context,"您的设备已经超过使用期，请充值使用",true, new View.OnClickListener() {

				@Override 
		    	public void onClick(View v) {
					
					Intent intent = new Intent(app, OnlineActivity.class);
		   		    startActivity(intent);
				}
				}, null);
			dialg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			    @Override
			    public void onDismiss(DialogInterface dialog) {
			        service_dialog_flg = 0;
			        dialg = null;
			    }
			});
		
			return true;
			
		}else{
			// Example: expired_days -7 gives day 7 and a "7 days left" dialog; 0 or -20 fall
			// outside 1..15 and show nothing.
			int day = Math.abs(expired_days);								
			
			if( day > 0 && day <= 15){
				
				dialg= DialogUtil.showDialog(context,"离到期还有" + day + "天，为了不影响您的使用，请及时充值",
						true, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(app, OnlineActivity.class);
			        		    startActivity(intent);
							}
				}, null);
				
				dialg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				    @Override
				    public void onDismiss(DialogInterface dialog) {
				        // Dismissing this reminder sets the flag that blocks all later expiry
				        // dialogs.
				        service_dialog_flg = 1;
				        dialg = null;
				    }
				});
			
			}
		
		}
		
		
		return false;

	}
    private AlertDialog showpublicDialogloading(Context context,int message01) {
		// Loading dialog that an outside tap cannot close; the caller keeps it in MyDialog for the
		// result messages to dismiss.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(R.layout.popup_public_loading,null);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(view);
		
		TextView popup_message01 = (TextView) view.findViewById(R.id.popup_message);
		popup_message01.setText(message01);
		return dialog;
    }
}
