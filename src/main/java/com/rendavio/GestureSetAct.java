/*
 * Shows a pattern-lock screen that either checks a drawn gesture against the stored one (mode 0)
 * or records a new gesture after it is drawn twice the same way. Gestures are compared and stored
 * as the List<Integer>.toString() form of the drawn pattern. A correct check clears
 * CtrApp.isLocked and closes the screen. After five wrong checks the next draw offers a re-login,
 * which wipes the login preferences, closes any BLE link and restarts at MobilemodeActivity. A
 * confirmed new gesture is saved to the "login" preferences and in CtrApp, and the screen returns
 * result code 11.
 */
package com.rendavio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.ihsg.patternlocker.OnPatternChangeListener;
import com.github.ihsg.patternlocker.PatternIndicatorView;
import com.github.ihsg.patternlocker.PatternLockerView;
import com.utils.DialogUtil;

import java.util.List;

public class GestureSetAct extends Activity {
	Activity curact; 
	private TextView pattern_text,pattern_text_error;
	/**
	 * Read from the "mode" extra, defaulting to 0; 0 checks the saved gesture, any other value
	 * sets a new one.
	 */
	private int mode;
	private CtrApp application;
	private PatternIndicatorView pattern_indicator_view;
	private PatternLockerView pattern_lock_view;
	private RelativeLayout public_title;
	private ImageButton bt_return;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_gestureclipher); 	
		application = (CtrApp)getApplication();
		curact=this;
		mode=getIntent().getIntExtra("mode", 0);
	    pattern_indicator_view = (PatternIndicatorView) this.findViewById(R.id.pattern_indicator_view);
	    pattern_lock_view = (PatternLockerView) this.findViewById(R.id.pattern_lock_view);
	    pattern_text = (TextView) this.findViewById(R.id.pattern_text);
	    pattern_text_error = (TextView)this.findViewById(R.id.pattern_text_error);
	    public_title = (RelativeLayout) this.findViewById(R.id.public_title);
	    bt_return = (ImageButton) this.findViewById(R.id.bt_return);
	    bt_return.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
			     CtrApp.isLocked=false;
			    finish();		
			}
		});
	    // In check mode the title bar is hidden.
	    if(mode==0){
	    	public_title.setVisibility(View.INVISIBLE);
	    }
	    pattern_text_error.setVisibility(View.INVISIBLE);
	    init();
	}
	/**
	 * inputcnt is 0 before the first draw of a new gesture and 1 while waiting for the confirming
	 * draw; error_num counts failed checks in mode 0.
	 */
	private int inputcnt=0;
	private int error_num=0;
	private String gesturePass_1="";
	private void init() {
		pattern_lock_view.setOnPatternChangedListener(new OnPatternChangeListener() {
			@Override
			public void onStart(PatternLockerView view) {
			}
			@Override
			public void onChange(PatternLockerView view, List<Integer> progressPattern) {
			}
			@Override
			public void onComplete(PatternLockerView view, List<Integer> pattern) {
				 if(mode==0){
					 // The limit is tested before the comparison, so after five wrong gestures
					 // (error_num 5) even a correct sixth draw only shows the re-login dialog.
					 if(error_num > 4){
				    	 DialogUtil.showDialogSingleButton(curact, "输入密码错误超过5次，请重新登录。","立即重新登录", new View.OnClickListener() {		
								@Override
								public void onClick(View v) {	
									restartApplication();
								}
							});				
				         pattern_indicator_view.updateState(pattern, true);
						 return;
					 }
					 // A match needs the same points in the same order, because both sides are the
					 // list's string form such as "[0, 1, 2, 3]".
					 if(CtrApp.gesturePass.equals(pattern.toString())){ //密码正确
						 error_num=0;
						 pattern_indicator_view.updateState(pattern, false);
						 CtrApp.isLocked=false;
						 finish();
					 }else{
					         pattern_indicator_view.updateState(pattern, true);
					         pattern_text_error.setText("密码错误，请重新输入");
							 pattern_text_error.setVisibility(View.VISIBLE);
						     error_num=error_num+1;
					 }
				 }else{
				  if(inputcnt==0){
					  // A first draw with fewer than four points is rejected without moving to the
					  // confirming step.
					  if(pattern.size()<4){
						  pattern_text_error.setText("密码过短，请输入至少四个点的密码");
						  pattern_text_error.setVisibility(View.VISIBLE);
						  return;
					  }
					  gesturePass_1=pattern.toString();
					  pattern_indicator_view.updateState(pattern, false);
					  pattern_text.setText("请再次绘制手势密码");
					  pattern_text_error.setVisibility(View.INVISIBLE);
					  inputcnt=1;
				  }else{
					  // Only a second draw equal to the first is saved; it updates the static
					  // CtrApp fields and the preferences, which are committed before the result
					  // is set.
					  if(gesturePass_1.equals(pattern.toString())){
						  CtrApp.Lockedflg=true;
						  CtrApp.gesturePass=pattern.toString();
						  SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
						  editor.putBoolean("open_gesture", true);
						  editor.putString("gesture",pattern.toString());
						  editor.commit();
						  Toast toast =Toast.makeText(curact, "设置手势密码成功", Toast.LENGTH_SHORT);
						  toast.setGravity(Gravity.CENTER, 0, 0);
						  toast.show();
						  Intent intent = getIntent();
						  setResult(11,intent);//修改成功
						  finish();
					  }else{
						  pattern_text.setText("请绘制手势密码");
						  pattern_text_error.setText("密码不一致，请重新输入");
						  pattern_text_error.setVisibility(View.VISIBLE);
						  // A mismatch clears the indicator and sets inputcnt back to 0, so the
						  // user must draw both times again.
						  pattern_indicator_view.updateState(null, false);
						  inputcnt=0;
					  }
				  }				
				}
			}
			@Override
			public void onClear(PatternLockerView view) {
			}
		});
		
	}
	/**
	 * Clears the stored login first, then starts MobilemodeActivity in a fresh task and broadcasts
	 * closeAll=1.
	 */
	private void restartApplication() {
		cleartoken();	
		final Intent intent = new Intent(curact, MobilemodeActivity.class);     
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); 
        startActivity(intent);	
        Intent broadcastIntent=new Intent("com.cxx.3300kt.LOCAL_BROADCAST");	 
        broadcastIntent.putExtra("closeAll", 1);
        curact.sendBroadcast(broadcastIntent);
	    System.gc();
	}
	/**
	 * 清除token登陆标记
	 */
	private void cleartoken() {
		SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
		editor.putString("token","");
		editor.putBoolean("open_gesture", false);
		editor.putString("gesture","");
		editor.commit();
		application.token=null;
		CtrApp.Lockedflg=false;			
		CtrApp.gesturePass="";
		// The BLE link is shut down only when the service exists and reports a connection:
		// disconnect, setSecretflg(0), then ble_close.
		if(application.mBluetoothLeService!=null && application.mBluetoothLeService.state.isbleconnected()){
		  application.mBluetoothLeService.disconnect();
		  application.mBluetoothLeService.setSecretflg(0);  	 
		  application.mBluetoothLeService.ble_close();
		}  	
	}
	//配置语言环境参数
	@Override  
	public Resources getResources() {    
		// Every call overwrites the shared Resources configuration with a default Configuration
		// before returning it.
		Resources res = super.getResources();      
		Configuration config = new Configuration();      
		config.setToDefaults();      
		 res.updateConfiguration(config,res.getDisplayMetrics());
		return res;  
	}
	
}
