/*
 * Screen for the phone-key auto lock/unlock feature over Bluetooth LE. Its two switches save their
 * state to the "login" preferences and to the static CtrApp.autolock. The preset buttons, the
 * default button and the drag dial each send a pair of signal levels through
 * app.mBluetoothLeService.sendGradeData. The private mesHandler runs the UI follow-ups: preset
 * highlighting, dial reset and re-enabling the switch. Results come back two ways: the BLE state
 * listener set in init_ble_auto_ovalview, and a broadcast receiver registered in onCreate and
 * removed in onDestroy.
 */
package com.rendavio;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.utils.CommonUtils;
import com.utils.DialogUtil;
import com.utils.VoalView;

public class AutoLockActivity extends BaseAct{
	protected ToggleButton bleAutoSwitch;
	protected ToggleButton bleAutoSwitchProtect;
	private VoalView ble_auto_ovalview;
	private TextView default_set;//默认
	private ImageView tv_auto_distance;
	/**
	 * Set only by the protect switch, just before it sends; it makes the next keystate broadcast
	 * show the protect-success toast instead of the level toast, and that broadcast clears it
	 * again.
	 */
	private boolean set_protect=false;
	private ImageView tv_auto_lock_unlock;
	private ImageView tv_auto_unlock_protect;
	private Activity curact;
	private Dialog loadingDialog;
	private TextView car_ble_auto_unlock_text;
	private TextView car_ble_auto_lock_text;
	private CtrApp app;
	private TextView strong;
	private TextView medium;
	private TextView weak;
	/**
	 * Local copy of the saved EnableAutoUnlockProtect value; it is sent with dial changes and
	 * restored onto the protect switch when a toggle is refused.
	 */
	private boolean autounlock;
	/**
	 * True once the first-run tips dialog has been shown, so that dialog opens only while this
	 * preference is still false.
	 */
	private boolean showtips;
	/**
	 * Binds every view to the shared click listener, loads the saved switch states, and shows the
	 * tips dialog once. It then hooks up the dial and the BLE listener and registers the state
	 * receiver.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_ble);
		curact=this;
		app = (CtrApp) this.getApplication();
		default_set=(TextView)findViewById(R.id.default_set);
		ble_auto_ovalview=(VoalView)findViewById(R.id.ble_auto_ovalview);
		bleAutoSwitchProtect=(ToggleButton)findViewById(R.id.ble_auto_switch_protect);
		bleAutoSwitch=(ToggleButton)findViewById(R.id.ble_auto_switch);
		tv_auto_lock_unlock=(ImageView) findViewById(R.id.tv_auto_lock_unlock);
		tv_auto_unlock_protect=(ImageView) findViewById(R.id.tv_auto_unlock_protect);
		tv_auto_distance=(ImageView) findViewById(R.id.tv_auto_distance);
		strong=(TextView) findViewById(R.id.strong);
		medium=(TextView) findViewById(R.id.medium);
		weak=(TextView) findViewById(R.id.weak);
		car_ble_auto_unlock_text=(TextView) findViewById(R.id.car_ble_auto_unlock_text);
		car_ble_auto_lock_text=(TextView) findViewById(R.id.car_ble_auto_lock_text);		
		// The (int) casts truncate the stored float levels for display, so 12.9 shows as 12.
		car_ble_auto_unlock_text.setText(""+(int)CtrApp.litLevel);
		car_ble_auto_lock_text.setText(""+(int)CtrApp.bigLevel);
		default_set.setOnClickListener(onClickListener);
		tv_auto_lock_unlock.setOnClickListener(onClickListener);
		tv_auto_unlock_protect.setOnClickListener(onClickListener);
		bleAutoSwitchProtect.setOnClickListener(onClickListener);
		bleAutoSwitch.setOnClickListener(onClickListener);
		tv_auto_distance.setOnClickListener(onClickListener);
		strong.setOnClickListener(onClickListener);
		medium.setOnClickListener(onClickListener);
		weak.setOnClickListener(onClickListener);
		
		SharedPreferences preferences = getSharedPreferences("login",Context.MODE_PRIVATE);
		// Loading into the static CtrApp.autolock, not a field, lets the dial, the preset buttons
		// and isAutoBleOpen all read the same value.
		CtrApp.autolock=preferences.getBoolean("EnableAutoLock", false);
		autounlock=preferences.getBoolean("EnableAutoUnlockProtect", false);
		showtips=preferences.getBoolean("ShowPkeTipsDialog", false);//显示弹窗提示	   
		System.out.println("打印一下读的值1====="+CtrApp.autolock);
		bleAutoSwitchProtect.setChecked(autounlock);
		bleAutoSwitch.setChecked(CtrApp.autolock);
		bleAutoSwitch.setFocusable(true);
		bleAutoSwitch.setClickable(true);
		init_ble_auto_ovalview();
		// The flag is committed right after the dialog opens, so the tips appear only on the first
		// visit, even if the user leaves without closing them.
		if(!showtips){
			showAutoDialog(0);
			SharedPreferences.Editor editor = getSharedPreferences("login",Context.MODE_PRIVATE).edit();
			editor.putBoolean("ShowPkeTipsDialog", true);//显示弹窗提示
			editor.commit();
		}
		//顶部返回按钮---关闭当前界面
		((ImageButton) findViewById(R.id.time_backbtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				curact.finish();	 
			}
		});
		// Paired with the unregister in onDestroy.
		// Only this app's own broadcasts reach it: their sender must hold the app's permission.
		registerReceiver(mGattUpdateReceiver,makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
	}
			
	/**
	 * Teardown runs in reverse of setup: drop the handler reference, detach the BLE listener so
	 * the service stops calling into this screen, close any loading dialog, then unregister the
	 * receiver.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		if(mesHandler!=null){			
			mesHandler=null;
		}
		if (app.mBluetoothLeService != null) {
			app.mBluetoothLeService.setOnBleStateChangeListener(null);
		}
		if(loadingDialog!=null){
			loadingDialog.dismiss();
		}
		loadingDialog=null;
		// unregisterReceiver throws if the receiver is not registered; the empty catch lets
		// onDestroy finish either way.
		try {
			unregisterReceiver(mGattUpdateReceiver);
		} catch (Exception e) {
			
		}
		
	}
	/**
	 * 旋转轮盘初始化
	 */
	public void init_ble_auto_ovalview(){		
		// Both callbacks map a touch point to two levels with the same formula; onDragChange only
		// updates the labels, and onDragFinished is the only one that sends.
		ble_auto_ovalview.setOnDragFinishListener(new VoalView.OnDragFinishListener() {			
			@Override
			public void onDragFinished(float x, float y) {
				// Float arithmetic, then +0.5 and an (int) cast, so non-negative results round
				// half up. With widthPixels 1080 the divisor is 587: x=887 gives
				// 587*34/587+0.5=34.5 (shown as 34), and y=450 gives 0+6+0.5=6.5 (shown as 6).
				float float_lit_level=  (float) ((x-300)*(40-6)/((Resources.getSystem().getDisplayMetrics().widthPixels)-493)+0.5);
				float float_big_level=(float) ((y-450)*(40-6)/((Resources.getSystem().getDisplayMetrics().widthPixels)-493)+6+0.5);
				// Nothing is sent without a live connection. When connected but auto lock is off,
				// the drag only changes the labels.
				if(app.mBluetoothLeService == null||app.mBluetoothLeService.state.isbledisconnected()==true){
					Toast toast=Toast.makeText(curact, R.string.please_connect_ble_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();	
				}else if(CtrApp.autolock==false){
					// 未开启无感解闭锁时不下发
				}else{
					// Message 5 clears the preset highlight, because a dragged value no longer
					// matches any preset.
					mesHandler.sendEmptyMessage(5);
					app.mBluetoothLeService.sendGradeData(true,float_lit_level, float_big_level,autounlock);
					
				}
			}

			@Override
			public void onDragChange(float x, float y) {
				float float_lit_level=  (float) ((x-300)*(40-6)/((Resources.getSystem().getDisplayMetrics().widthPixels)-493)+0.5);
				float float_big_level=(float) ((y-450)*(40-6)/((Resources.getSystem().getDisplayMetrics().widthPixels)-493)+6+0.5);
				car_ble_auto_unlock_text.setText(""+(int)float_lit_level);
				car_ble_auto_lock_text.setText(""+(int)float_big_level);				
			}
		});
		// The listener is set only if the service exists when the screen opens; a service created
		// later gets no listener from this screen.
		if (app.mBluetoothLeService != null) {
			app.mBluetoothLeService.setOnBleStateChangeListener(new BluetoothLeService.OnBleStateChangeListener() {				
				@Override
				public void onBleStateChange(int state) {
					System.out.println("onblestatechanage====="+state);
					// State 1 re-syncs the main switch with CtrApp.autolock. State 0 waits 2000
					// ms, then closes the loading dialog opened when the switch was turned off,
					// shows a toast and finishes the screen.
					if(state==1){
						isAutoBleOpen();
					}else if(state==0&&mesHandler!=null){
						mesHandler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								if(loadingDialog!=null){
									loadingDialog.dismiss();
								}
								Toast  toast=Toast.makeText(curact, R.string.ble_auto_has_closed, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								finish();
							}
						}, 2000);
						
					}
				}
			});
		}
	}
	/**
	 * state状态要判断一下--顺应前面的蓝牙连接情况
	 */
	private void isAutoBleOpen(){
		// The null check covers callbacks that arrive before the switch has been found.
		if(bleAutoSwitch!=null){
			bleAutoSwitch.setChecked(CtrApp.autolock);
			System.out.println("打印一下设置的值====="+CtrApp.autolock);
		}
	}
	/**
	 * One listener serves every clickable view; the case is chosen by view id.
	 */
	View.OnClickListener onClickListener =new View.OnClickListener() {		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.tv_auto_lock_unlock:
				showAutoDialog(0);
				break;
			case R.id.tv_auto_unlock_protect:
				showAutoDialog(1);
				break;
			case R.id.weak:
				// When CommonUtils.isFastClick(2) reports true the click is dropped. The warning
				// toast appears only while CommonUtils.msgflg is below 3.
				if(CommonUtils.isFastClick(2)==true){
					if(CommonUtils.msgflg<3){
						Toast  toast=Toast.makeText(curact, R.string.click_too_fast, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					return;			
				}
				// Presets are refused until auto lock is on, as with the default button.
				if(CtrApp.autolock==false){
					Toast  toast=Toast.makeText(curact, R.string.please_open_ble_auto_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				System.out.println("打印一下状态==="+"app.mBluetoothLeService："+app.mBluetoothLeService+"  isbleconnected: "+(app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()));
				if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
					// Each preset sends a fixed pair with the protect flag always true: weak
					// 30/40, medium 15/30, strong 5/15, default 6/12.
					app.mBluetoothLeService.sendGradeData(true, 30, 40,true);
					// Message 4 highlights the weak label; the delayed message 0 resets the dial
					// 1.5 s later, after the send.
					mesHandler.sendEmptyMessage(4);
					mesHandler.sendEmptyMessageDelayed(0, 1500);
				}else{
					Toast  toast=Toast.makeText(curact, R.string.please_connect_ble_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case R.id.medium:
				if(CommonUtils.isFastClick(2)==true){
					if(CommonUtils.msgflg<3){
						Toast  toast=Toast.makeText(curact, R.string.click_too_fast, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					return;			
				}
				if(CtrApp.autolock==false){
					Toast  toast=Toast.makeText(curact, R.string.please_open_ble_auto_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				System.out.println("打印一下状态==="+"app.mBluetoothLeService："+app.mBluetoothLeService+"  isbleconnected: "+(app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()));
				if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
					// Medium preset; message 3 highlights the medium label.
					app.mBluetoothLeService.sendGradeData(true, 15, 30,true);
					mesHandler.sendEmptyMessage(3);
					mesHandler.sendEmptyMessageDelayed(0, 1500);
				}else{
					Toast  toast=Toast.makeText(curact, R.string.please_connect_ble_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case R.id.strong:
				if(CommonUtils.isFastClick(2)==true){
					if(CommonUtils.msgflg<3){
						Toast  toast=Toast.makeText(curact, R.string.click_too_fast, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					return;			
				}
				if(CtrApp.autolock==false){
					Toast  toast=Toast.makeText(curact, R.string.please_open_ble_auto_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				System.out.println("打印一下状态==="+"app.mBluetoothLeService："+app.mBluetoothLeService+"  isbleconnected: "+(app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()));
				if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
					// Strong preset; message 2 highlights the strong label.
					app.mBluetoothLeService.sendGradeData(true, 5, 15,true);
					mesHandler.sendEmptyMessage(2);
					mesHandler.sendEmptyMessageDelayed(0, 1500);
				}else{
					Toast  toast=Toast.makeText(curact, R.string.please_connect_ble_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			case R.id.tv_auto_distance:
				showAutoDialog(2);
				break;
			case R.id.ble_auto_switch:
				// The click has already flipped the switch, so with no connection it is set back
				// to the saved CtrApp.autolock.
				if(app.mBluetoothLeService == null||app.mBluetoothLeService.state.isbledisconnected()==true){
					Toast  toast=Toast.makeText(curact, R.string.please_connect_ble_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();	
					bleAutoSwitch.setFocusable(false);
					bleAutoSwitch.setChecked(CtrApp.autolock);
					return;
				}
				SharedPreferences.Editor editor2 = getSharedPreferences("login",Context.MODE_PRIVATE).edit();
				// Turning on saves the flag, updates the static and sends the enable command, then
				// locks the switch; delayed message 1 unlocks it after 2000 ms.
				if(bleAutoSwitch.isChecked()==true){                                                                                                                                                                                                                                                                                                                                                                                                 			
					editor2.putBoolean("EnableAutoLock", true);
					CtrApp.autolock=true;
					app.mBluetoothLeService.sendFitCmd(true);
					//开关不能重复点击，2秒后恢复
					bleAutoSwitch.setFocusable(false);
					bleAutoSwitch.setClickable(false);
					mesHandler.sendEmptyMessageDelayed(1, 2000);
				}else{
					app.mBluetoothLeService.sendFitCmd(false);
					editor2.putBoolean("EnableAutoLock", false);
					CtrApp.autolock=false;
					// Turning off shows a loading dialog; the state-0 path in the BLE listener
					// dismisses it.
					loadingDialog=DialogUtil.showloading(curact);
				}
				editor2.commit();
				break;
			case R.id.ble_auto_switch_protect:
				// The protect switch depends on the main switch, so it is checked against
				// bleAutoSwitch, not CtrApp.autolock.
				if(bleAutoSwitch.isChecked()==false){
					Toast  toast=Toast.makeText(curact, R.string.please_first_open_ble_auto, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();	
					bleAutoSwitchProtect.setChecked(autounlock);
					return;
				}				
				// Nothing is stored unless it can be sent; the switch goes back to the stored value.
				if(app.mBluetoothLeService == null||!app.mBluetoothLeService.state.isbleconnected()){
					Toast  toast=Toast.makeText(curact, R.string.please_connect_ble_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();	
					bleAutoSwitchProtect.setChecked(autounlock);
					return;
				}
				SharedPreferences.Editor editor = getSharedPreferences("login",Context.MODE_PRIVATE).edit();
				// Marks the coming confirmation broadcast as a protect change so the receiver
				// shows the protect toast.
				set_protect=true;
				if(bleAutoSwitchProtect.isChecked()==true){
					editor.putBoolean("EnableAutoUnlockProtect", true);
					autounlock=true;
					if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
						// The current saved levels are sent again with only the protect flag
						// changed; the inner connection check repeats the one above.
						app.mBluetoothLeService.sendGradeData(true, CtrApp.litLevel, CtrApp.bigLevel,true);
					}
				}else{
					editor.putBoolean("EnableAutoUnlockProtect", false);
					autounlock=false;
					if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
						app.mBluetoothLeService.sendGradeData(true, CtrApp.litLevel, CtrApp.bigLevel,false);
					}
				}
				editor.commit();
				break;
			case R.id.default_set:
				if(CommonUtils.isFastClick(2)==true){
					if(CommonUtils.msgflg<3){
						Toast  toast=Toast.makeText(curact, R.string.click_too_fast, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					return;			
				}
				if(CtrApp.autolock==false){
					Toast  toast=Toast.makeText(curact, R.string.please_open_ble_auto_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return;
				}
				System.out.println("打印一下状态==="+"app.mBluetoothLeService："+app.mBluetoothLeService+"  isbleconnected: "+(app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()));
				if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
					// The default preset also sends message 5, because 6/12 matches none of the
					// three highlighted presets.
					app.mBluetoothLeService.sendGradeData(true, 6, 12,true);
					mesHandler.sendEmptyMessage(5);
					mesHandler.sendEmptyMessageDelayed(0, 1500);
				}else{
					Toast  toast=Toast.makeText(curact, R.string.please_connect_ble_first, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				break;
			default:
				break;
			}

		}
	};
	
		/**
		 * Runs on the main thread. Message 0 resets the dial, 1 re-enables the main switch, and 2
		 * to 5 pick which preset label is highlighted.
		 */
		private Handler mesHandler = new Handler() {		// handler 处理，与其他线程交互
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {//msg.what 获取从别的方法中传过来的what标识
			case 0:
				ble_auto_ovalview.resetOriginalOval(curact);
				break;
			case 1:
				if(bleAutoSwitch!=null){
					bleAutoSwitch.setFocusable(true);
					bleAutoSwitch.setClickable(true);
				}
				break;
			// Cases 2, 3 and 4 highlight strong, medium and weak in turn; case 5 clears all three.
			case 2:
				strong.setTextColor(getResources().getColor(R.color.white));;
				strong.setBackgroundResource(R.drawable.icon_autolock_bg);
				medium.setTextColor(getResources().getColor(R.color.title_text_color));
				medium.setBackgroundColor(getResources().getColor(R.color.Tblack));
				weak.setTextColor(getResources().getColor(R.color.title_text_color));
				weak.setBackgroundColor(getResources().getColor(R.color.Tblack));
				break;
			case 3:
				strong.setTextColor(getResources().getColor(R.color.title_text_color));
				strong.setBackgroundColor(getResources().getColor(R.color.Tblack));
				medium.setTextColor(getResources().getColor(R.color.white));
				medium.setBackgroundResource(R.drawable.icon_autolock_bg);
				weak.setTextColor(getResources().getColor(R.color.title_text_color));
				weak.setBackgroundColor(getResources().getColor(R.color.Tblack));
				break;
			case 4:
				strong.setTextColor(getResources().getColor(R.color.title_text_color));
				strong.setBackgroundColor(getResources().getColor(R.color.Tblack));
				medium.setTextColor(getResources().getColor(R.color.title_text_color));
				medium.setBackgroundColor(getResources().getColor(R.color.Tblack));
				weak.setTextColor(getResources().getColor(R.color.white));
				weak.setBackgroundResource(R.drawable.icon_autolock_bg);
				break;
			case 5:
				strong.setTextColor(getResources().getColor(R.color.title_text_color));
				strong.setBackgroundColor(getResources().getColor(R.color.Tblack));
				medium.setTextColor(getResources().getColor(R.color.title_text_color));
				medium.setBackgroundColor(getResources().getColor(R.color.Tblack));
				weak.setTextColor(getResources().getColor(R.color.title_text_color));
				weak.setBackgroundColor(getResources().getColor(R.color.Tblack));
				break;
			
			default:
				break;
			}
			
		}
	};
	/**
	 * 显示说明弹窗：0 无感解闭锁，1 解锁保护，2 距离说明
	 */
	private void showAutoDialog(final int type){
		// The tips layout is inflated first and is kept for any type other than 1 or 2, so an
		// unknown type shows the tips dialog.
		final Dialog dialog = new Dialog(this,R.style.Dialog);
		View view = View.inflate(this, R.layout.autoble_tips_dialog_layout, null);
		switch (type) {
		case 0:
			view = View.inflate(this, R.layout.autoble_tips_dialog_layout, null);
			break;
		case 1:
			view = View.inflate(this, R.layout.auto_ble_protect_dialog_layout, null);	
			break;
		case 2:
			view = View.inflate(this, R.layout.auto_ble_distance_dialog_layout, null);
			break;
			default:
			break;
		}
		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		dialog.setCanceledOnTouchOutside(false);
		// The content and window size are set after show(); the dialog cannot be closed by
		// touching outside, only by its button.
		dialog.show();
		window.setContentView(view);		
		WindowManager.LayoutParams mParams = window.getAttributes();		
		mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mParams.flags =WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		mParams.dimAmount = 0.5f;
		window.setAttributes(mParams);		
		// Each of the three layouts must hold warning_dialog_positive_bt, because the lookup
		// result is used without a null check.
		Button warning_dialog_positive_bt=(Button) view.findViewById(R.id.warning_dialog_positive_bt);
		warning_dialog_positive_bt.setOnClickListener(new View.OnClickListener() {          
			@Override            				
			public void onClick(View v) {                
				dialog.dismiss();        
			}
		});
	}
	/**
	 * Only the STATECHANG action is matched; the same receiver reads every flag it needs from that
	 * one intent's extras.
	 */
	private static IntentFilter makeGattUpdateIntentFilter(){
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.STATECHANG);
		return intentFilter;
		}
		
			/**
			 * Reacts to the service's confirmation broadcast: autolockopen announces that auto
			 * lock is on, and keystate confirms a level or protect write.
			 */
			private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		 	try {
					final String action = intent.getAction();
					// Missing extras read as false, so a broadcast without them shows no toast.
					boolean keystate= intent.getBooleanExtra("keystate", false);
					boolean autolockopen= intent.getBooleanExtra("autolockopen", false);	
					System.out.println("收到广播了吗===autolock"+action+"=="+keystate+"=="+autolockopen);
					if(autolockopen==true){
						Toast  toast=Toast.makeText(curact, "无感解闭锁已打开", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();	
					}
                    // On a level write the labels are refreshed from CtrApp.litLevel and
                    // CtrApp.bigLevel, not from the values this screen sent.
                    if(keystate==true&&set_protect==false){
            			Toast  toast=Toast.makeText(curact, getResources().getString(R.string.set_succes)+(int)CtrApp.litLevel+"--"+(int)CtrApp.bigLevel, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();	
						car_ble_auto_unlock_text.setText(""+(int)CtrApp.litLevel);
						car_ble_auto_lock_text.setText(""+(int)CtrApp.bigLevel);
                    }else if(keystate==true&&set_protect==true){
                    	// Clearing the flag means only one confirmation per protect toggle gets
                    	// the protect toast; later ones show the level toast again.
                    	set_protect=false;
            			Toast  toast=Toast.makeText(curact, getResources().getString(R.string.set_succes_protect), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();	
                    }

		 	}catch(Exception e){
		 		Log.e("aabbcc", "auto Try--mGattUpdateReceiver");
		 	}                                        
		
			}
			};


}
