/*
 * Runs the password-reset screen: it checks the phone number, requests an SMS code, then checks
 * the new password, its repeat and the code before posting a reset to the API. Both posts go
 * through the app's shared Volley queue. Each adds signed headers built from the timestamp, a
 * nonce and the request's own parameter map. A granted code request starts a 120-step countdown on
 * a Handler, which re-enables the code button when it ends and is cancelled in onDestroy. A
 * successful reset for the signed-in phone also updates the locally stored password hash.
 */
package com.rendavio;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.AESUitls;
import com.utils.CommonUtils;
import com.utils.MD5Utils;
import com.utils.MyTextWatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetpwdAct extends Activity {
	private CtrApp application;
	private TextView title;
	private EditText forgetpwd_mobileInput;
	private EditText forgetpwd_passwordInput;
	private EditText forgetpwd_againInput;
	private EditText forgetpwd_codeInput;
	private Activity curact;
	private Button register_ok;	
	private ImageView password_again_type;
	private ImageView password_type;
	private Button  forgetpwd_codebtain;
	private RelativeLayout mobilemode_mobile;
	private RelativeLayout mobilemode_password;
	private RelativeLayout mobilemode_again;
	private RelativeLayout register_code;
	/**
	 * Track which mode each password field shows, so one click on the eye icon toggles between
	 * plain text and masked input.
	 */
	private Boolean ispasswordVisible=false;
	private Boolean isagainPasswordVisible=false;


	/**
	 * One listener serves all four buttons and chooses the action from the clicked view's id.
	 */
	View.OnClickListener ocl=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.register_codebtain:
				String mobile=forgetpwd_mobileInput.getText().toString();					
				// The code button accepts only a phone number that passes isMobileNum; otherwise
				// it marks the phone row with the error background and stops before any request is
				// made.
				if(mobile.isEmpty()  || mobile.length()!= 11  || !isMobileNum(mobile)){
					mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);						
					forgetpwd_mobileInput.setHint(R.string.register_orrectMobile);
					forgetpwd_codebtain.setText(R.string.register_code02);
					Toast.makeText(curact, R.string.orrectMobile, Toast.LENGTH_SHORT).show();
					return;
				}
				// Made unclickable before the request so repeated taps cannot send several code
				// requests; every failure path in doPostverifycode turns it back on.
				forgetpwd_codebtain.setClickable(false);
				doPostverifycode(mobile);
				break;
			case R.id.password_type:
				if (!ispasswordVisible) {
					forgetpwd_passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);  
					password_type.setImageResource(R.drawable.visible);
					ispasswordVisible=true;
				} else {
					forgetpwd_passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD); 
					password_type.setImageResource(R.drawable.invisible);
					ispasswordVisible=false;
				}
				// Changing the input type moves the cursor, so it is put back at the end of the
				// current text.
				forgetpwd_passwordInput.setSelection(forgetpwd_passwordInput.getText().toString().length());
				break;
			case R.id.password_again_type:
				if (!isagainPasswordVisible) {
					forgetpwd_againInput.setInputType(InputType.TYPE_CLASS_TEXT);  
					password_again_type.setImageResource(R.drawable.visible);
					isagainPasswordVisible=true;
				} else { 
					forgetpwd_againInput.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
					password_again_type.setImageResource(R.drawable.invisible);
					isagainPasswordVisible=false;
				}
				forgetpwd_againInput.setSelection(forgetpwd_againInput.getText().toString().length());
				break;
			case R.id.register_ok:
				// Checks run in a fixed order and stop at the first failure: empty phone, phone
				// format, empty password, password shorter than 6, repeat not equal, empty code;
				// only the failing row gets the error background.
				String smobile=forgetpwd_mobileInput.getText().toString();
				if(smobile.isEmpty()){
					mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);						
					forgetpwd_mobileInput.setHint(R.string.register_Mobile);
					Toast.makeText(curact, R.string.register_Mobile, Toast.LENGTH_SHORT).show();
					return;
				}
				if(smobile.length()!= 11  ||!isMobileNum(smobile)){
					mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);						
					Toast.makeText(curact, R.string.orrectMobile, Toast.LENGTH_SHORT).show();
					return;
				}
				String spasswd=forgetpwd_passwordInput.getText().toString();
				if(spasswd.isEmpty()){
					mobilemode_password.setBackgroundResource(R.drawable.bg_login_error);	
					Toast.makeText(curact, R.string.PasswordNull, Toast.LENGTH_SHORT).show();
					return;
				}
				if(spasswd.length() < 6){
					mobilemode_password.setBackgroundResource(R.drawable.bg_login_error);	
					Toast.makeText(curact, R.string.password_length, Toast.LENGTH_SHORT).show();
					return;
				}
				String sagainpasswd=forgetpwd_againInput.getText().toString();			
				if(!sagainpasswd.equals(spasswd) || sagainpasswd.isEmpty()){	
					mobilemode_again.setBackgroundResource(R.drawable.bg_login_error);
					Toast.makeText(curact, R.string.Password_2_Null, Toast.LENGTH_SHORT).show();
					return;
				}
				String sverifycode=forgetpwd_codeInput.getText().toString();
				if(sverifycode.isEmpty()){
					register_code.setBackgroundResource(R.drawable.bg_login_error);							
					forgetpwd_codeInput.setHint(R.string.register_code07);
					Toast.makeText(curact, R.string.register_code_null, Toast.LENGTH_SHORT).show();
					return;
				}
				doPostReg(smobile,spasswd,sverifycode);
				break;
			}
		}
	};
	/**
	 * Seconds left on the code-button countdown; doPostverifycode sets it to 120 and runnable
	 * counts it down.
	 */
	private int count=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (CtrApp)getApplication();
		setContentView(R.layout.activity_register); 
		 curact=this;
		 title=(TextView) this.findViewById(R.id.title);
		 title.setText(R.string.mobilemode_password03);
		 ImageButton time_backbtn=(ImageButton) this.findViewById(R.id.time_backbtn);
		 time_backbtn.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				curact.finish();						
			}
		});	
		  mobilemode_mobile=(RelativeLayout)this.findViewById(R.id.mobilemode_mobile);
		  mobilemode_password=(RelativeLayout)this.findViewById(R.id.mobilemode_password);
		  mobilemode_again=(RelativeLayout)this.findViewById(R.id.mobilemode_again);
		  register_code=(RelativeLayout)this.findViewById(R.id.register_code);
		  forgetpwd_mobileInput=(EditText)this.findViewById(R.id.mobilemode_mobileInput);	
		  forgetpwd_passwordInput=(EditText)this.findViewById(R.id.mobilemode_passwordInput);		
		  forgetpwd_againInput=(EditText)this.findViewById(R.id.mobilemode_againInput);
		  forgetpwd_codeInput= (EditText)this.findViewById(R.id.register_codeInput);
		  password_type=(ImageView)this.findViewById(R.id.password_type);	
		  password_again_type=(ImageView)this.findViewById(R.id.password_again_type);
		  register_ok=(Button)this.findViewById(R.id.register_ok);				
		  forgetpwd_codebtain=(Button)this.findViewById(R.id.register_codebtain);
		  register_ok.setOnClickListener(ocl);
		  forgetpwd_codebtain.setOnClickListener(ocl);
		  password_type.setOnClickListener(ocl);
		  password_again_type.setOnClickListener(ocl);  
		  // Each input gets a MyTextWatcher with the normal bg_login drawable, alongside the error
		  // backgrounds set by the click checks.
		  forgetpwd_mobileInput.addTextChangedListener(new MyTextWatcher(forgetpwd_mobileInput,10,curact,R.drawable.bg_login));
		  forgetpwd_passwordInput.addTextChangedListener(new MyTextWatcher(forgetpwd_passwordInput,10,curact,R.drawable.bg_login));
		  forgetpwd_codeInput.addTextChangedListener(new MyTextWatcher(forgetpwd_codeInput,10,curact,R.drawable.bg_login)); 
		  forgetpwd_againInput.addTextChangedListener(new MyTextWatcher(forgetpwd_againInput,10,curact,R.drawable.bg_login)); 
			Log.d("aabbcc",MD5Utils.encrypt("991755"));
			Log.d("aabbcc",AESUitls.getInstance().encryptData("991755"));
	}
	/**
	 * 验证手机格式
	 */
	public boolean isMobileNum(String mobiles) {
		// The pattern requires exactly 11 digits starting with 1, so "13800000000" matches and
		// "23800000000" or a 10-digit number fails.
		String telRegex = "^1[0-9]{10}$";// "[1]"代表第1位为数字1，"[0-9]{10}"代表后面是可以是0～9的数字，有10位
		return Pattern.compile(telRegex).matcher(mobiles).matches();
	}

	/**
	 * Posts the phone to the code endpoint; on status 200 it shows the countdown, and on a non-200
	 * status, bad JSON or a network error it re-enables the code button so the user can try again.
	 */
	private String doPostverifycode(final String phone){
		String url = application.apiaddr+"aodkey/verifycode";
		RequestQueue mQueue = application.getRequestQueue();

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("aabbcc", "response -> " + response);
						try {
							JSONObject json=new JSONObject(response);
							// Success sets the text to 120 at once and schedules the first tick
							// one second later; the button stays unclickable until runnable
							// reaches zero.
							if(json.getInt("status")==200){ 							
								Toast.makeText(curact, R.string.register_get_code_seccese, Toast.LENGTH_SHORT).show();
								forgetpwd_codebtain.setText("120"+getResources().getString(R.string.register_get_code));
								count=120;						
								handler.postDelayed(runnable, 1000);										
							}else{
								String msg=json.getString("message");	
								Toast.makeText(curact, ""+msg, Toast.LENGTH_SHORT).show();
								forgetpwd_codebtain.setClickable(true);
							}
						} catch (JSONException e) {
							Log.e("aabbcc", e.getMessage(), e);
							forgetpwd_codebtain.setClickable(true);
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("aabbcc", error.getMessage(), error);
						Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
						forgetpwd_codebtain.setClickable(true);
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone", phone);
				map.put("type", "2");	
				return map;
			}
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String,String>();
				// The timestamp is in whole seconds, while the nonce joins the time in
				// milliseconds with a random non-negative int.
				String timestamp=System.currentTimeMillis()/1000+"";			
				String nonce=System.currentTimeMillis()+""+ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				// The signature covers getParams().toString(), so any change to the parameter map
				// changes the signed string; it is computed with the nonce before the fixed prefix
				// is added to the header value.
				String mysig=CtrApp.getmySignature(getParams().toString(),"", timestamp,nonce);
				headers.put("token", "");		
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346"+nonce);
				headers.put("signature", mysig);
				return headers;
			}
		};
		//volley的超时参数设置
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(6000,1,1.0f));
		mQueue.add(stringRequest);
		return "123";
	}
	/**
	 * Posts the phone, the AES-encrypted new password and the SMS code to the reset endpoint; on
	 * status 200 it closes the screen, otherwise it shows the server message or a network-error
	 * toast.
	 */
	private String doPostReg(final String phone,final String passwd,final  String verifycode){
		String url = application.apiaddr+"user/resetpasswd";
		// When CommonUtils.isFastClick(2) reports a repeat click, no request is sent and null is
		// returned; the warning toast appears only while CommonUtils.msgflg is below 3.
		if (CommonUtils.isFastClick(2)) {
			if(CommonUtils.msgflg<3){
				Toast.makeText(curact, R.string.click_fast, Toast.LENGTH_SHORT).show();						
			}
			return null;
		}
		System.out.println("phone:"+phone);
		RequestQueue mQueue = application.getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d("aabbcc", "response -> " + response);
						try {
							JSONObject json=new JSONObject(response);
							if(json.getInt("status")==200){ 								
								Toast.makeText(curact, "重置密码成功", Toast.LENGTH_SHORT).show();
								// the app lock asks for the login password: keep the new one's hash for this account
								if (phone.equals(application.clientmobile))
									getSharedPreferences("login", MODE_PRIVATE).edit().putString("passwd", CtrApp.passwdHash(phone, passwd)).commit();
								// The preference write uses commit, so it finishes before the
								// screen closes.
								curact.finish();													
							}else{
								String msg=json.getString("message");	
								Toast.makeText(curact, ""+msg, Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							Log.e("aabbcc", e.getMessage(), e);
							Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
						}

					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("aabbcc", error.getMessage(), error);
						Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> map = new HashMap<String, String>();
				map.put("phone", phone);
				// Only the encrypted form of the password goes into the body; the phone and code
				// are sent as typed.
				map.put("passwd", AESUitls.getInstance().encryptData(passwd));
				map.put("code", verifycode);
				return map;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String,String>();
				String timestamp=System.currentTimeMillis()/1000+"";			
				String nonce=System.currentTimeMillis()+""+ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
				String mysig=CtrApp.getmySignature(getParams().toString(),"", timestamp,nonce);
				headers.put("token", "");		
				headers.put("timestamp", timestamp);
				headers.put("nonce", "aod12346"+nonce);
				headers.put("signature", mysig);
				return headers;
			}

		};
		// Unlike the code request, this one keeps the queue's default retry policy.
		mQueue.add(stringRequest);
		return "123";
	}

	@Override
	protected void onDestroy() {
		// Removes pending ticks so runnable does not touch the button after the activity is
		// destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	Handler handler=new Handler();
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
			// Starting at 120, each tick lowers count by one and shows it, so 0 is shown after 120
			// ticks, and the tick after that re-enables the button and restores its label, about
			// 121 seconds after the code was granted.
			if(count > 0){
				count=count-1;
				forgetpwd_codebtain.setText(count+getResources().getString(R.string.register_get_code));  
				handler.postDelayed(this, 1000);
			}else{
				forgetpwd_codebtain.setClickable(true);
				forgetpwd_codebtain.setText(R.string.register_code02);
				handler.removeCallbacks(this);
			}
		}
	};
	//配置语言环境参数
	@Override  
	public Resources getResources() {  
		// Every call, including one per countdown tick, overwrites the shared Resources
		// configuration with a default Configuration before returning it.
		Resources res = super.getResources();      
		Configuration config = new Configuration();      
		config.setToDefaults();   
		res.updateConfiguration(config, res.getDisplayMetrics() );   
		return res;  
	}
}
