/*
 * Registers an account from a phone number, a password typed twice and a verification code. The
 * get-code button checks the account field, sends it to aodkey/verifycode and, on status 200,
 * starts a 120-second countdown through handler and runnable that keeps the button disabled. The
 * register button checks every field in order and stops at the first failure, which it marks with
 * the error background and a toast. It then posts to user/register with the password encrypted by
 * AESUitls. Both requests build signed headers with CtrApp.getmySignature from the params map's
 * toString, a timestamp and a nonce.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {

    private RelativeLayout   mobilemode_mobile,mobilemode_password,mobilemode_again,
            register_code;
    private EditText mobilemode_mobileInput,mobilemode_passwordInput,mobilemode_againInput,register_codeInput;
    private Button register_ok,register_codebtain;
    private ImageView password_type,password_again_type;
    private Boolean ispasswordVisible=false,isagainPasswordVisible=false;
    private Activity curact;

    private CtrApp application;

    /**
     * Seconds left before another code can be requested. A successful code request sets it to 120,
     * and each runnable tick lowers it by one.
     */
    private int count=0;
    Handler handler = new Handler();
    /**
     * Each tick lowers count, shows it in front of the suffix string and runs again one second
     * later. When count is 1 the tick shows 0 and schedules one more run. That run finds 0 and
     * restores the button, about 121 seconds after the countdown starts.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if(count>0){
                count--;
                register_codebtain.setText(count+getResources().getString(R.string.register_get_code));
                handler.postDelayed(this,1000);
            }else{
                register_codebtain.setClickable(true);
                register_codebtain.setText(R.string.register_code02);
                // This branch does not post again. The call also clears any other pending copy of
                // the runnable, so the countdown stops here.
                handler.removeCallbacks(runnable);
            }

        }
    };

    @Override
    protected void onDestroy() {
        // Removing the pending tick stops it from touching the button after the activity is
        // destroyed.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }


    /**
     * set focus listener
     */
    private View.OnFocusChangeListener tcl=new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            View parent = (View) v.getParent();
            if (hasFocus) {
                parent.setBackgroundResource(R.drawable.bg_login_error);
                mobilemode_mobileInput.setHint(R.string.register_Mobile);
                register_codeInput.setHint(R.string.register_code01);

            } else {
                parent.setBackgroundResource(R.drawable.bg_login);

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        application= (CtrApp) getApplication();
        curact=this;
        ImageButton time_backbtn= (ImageButton) findViewById(R.id.time_backbtn);
        time_backbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                curact.finish();
            }
        });
        mobilemode_mobile= (RelativeLayout) findViewById(R.id.mobilemode_mobile);
        mobilemode_password= (RelativeLayout) findViewById(R.id.mobilemode_password);
        mobilemode_again= (RelativeLayout) findViewById(R.id.mobilemode_again);
        register_code= (RelativeLayout) findViewById(R.id.register_code);
        register_ok= (Button) findViewById(R.id.register_ok);
        mobilemode_mobileInput= (EditText) findViewById(R.id.mobilemode_mobileInput);
        mobilemode_passwordInput= (EditText) findViewById(R.id.mobilemode_passwordInput);
        mobilemode_againInput= (EditText) findViewById(R.id.mobilemode_againInput);
        register_codeInput= (EditText) findViewById(R.id.register_codeInput);
        register_codebtain= (Button) findViewById(R.id.register_codebtain);
        password_type= (ImageView) findViewById(R.id.password_type);
        password_again_type= (ImageView) findViewById(R.id.password_again_type);
        register_ok.setOnClickListener(this);
        register_codebtain.setOnClickListener(this);
        password_type.setOnClickListener(this);
        password_again_type.setOnClickListener(this);

        mobilemode_mobileInput.addTextChangedListener(new MyTextWatcher
                (mobilemode_mobileInput,10,curact,R.drawable.bg_login));
        mobilemode_passwordInput.addTextChangedListener(new MyTextWatcher
                (mobilemode_passwordInput,10,curact,R.drawable.bg_login));
        mobilemode_againInput.addTextChangedListener(new MyTextWatcher
                (mobilemode_againInput,10,curact,R.drawable.bg_login));
        register_codeInput.addTextChangedListener(new MyTextWatcher
                (register_codeInput,10,curact,R.drawable.bg_login));

        Log.d("aabbcc",MD5Utils.encrypt("991755"));
        Log.d("aabbcc",AESUitls.getInstance().encryptData("991755"));

    }



    /**
     * 判断手机号格式
     */
    public boolean isMobileNum(String mobiles) {
        // Requires exactly 11 digits that start with 1. "13800000000" matches, while
        // "+8613800000000" and "1380000000" (10 digits) fail. The pattern is compiled on every
        // call.
        Pattern p = Pattern.compile("^[1][0-9]{10}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }
    public boolean isEmail(String email) {
        String str = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }
    @Override
    public void onClick(View v) {

        // The two password toggles, the get-code button and the register button all share this
        // listener and are told apart by view id.
        switch (v.getId()){
            case R.id.password_type:
                if(!ispasswordVisible){
                    mobilemode_passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    password_type.setImageResource(R.drawable.visible);
                    ispasswordVisible=true;
                } else {
                    mobilemode_passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    password_type.setImageResource(R.drawable.invisible);
                    ispasswordVisible=false;
                }
                // Changing the input type can move the caret, so it is put back at the end of the
                // text.
                mobilemode_passwordInput.setSelection(mobilemode_passwordInput.getText().toString().length());
                break;
            case R.id.password_again_type:
                if(!isagainPasswordVisible){
                    mobilemode_againInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    password_again_type.setImageResource(R.drawable.visible);
                    isagainPasswordVisible=true;
                }else{
                    mobilemode_againInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    password_again_type.setImageResource(R.drawable.invisible);
                    isagainPasswordVisible=false;
                }
                mobilemode_againInput.setSelection(mobilemode_againInput.getText().toString().length());
                break;

            case  R.id.register_codebtain:
                String phonenumber = mobilemode_mobileInput.getText().toString();
             //获取验证码
                if (phonenumber.isEmpty()) {
                    mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);
                    mobilemode_mobileInput.setHint(R.string.register_orrectMobile);
                    return;
                }
                // Get-code is looser than register. Any input of 6 to 16 characters passes, and so
                // does a longer valid email. "12345" fails (5 characters, no @), and a
                // 20-character email passes through isEmail.
                if ((mobilemode_mobileInput.length() < 6 || mobilemode_mobileInput.length() > 16) && !isEmail(mobilemode_mobileInput.getText().toString())) {
                    mobilemode_mobileInput.setHint(R.string.register_orrectMobile);
                    mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);
                    Toast.makeText(curact, R.string.orrectMobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                doPostverifycode(phonenumber);
                // The button is disabled right after the request is queued. Only the error paths
                // in doPostverifycode or the end of the countdown enable it again, which blocks
                // duplicate sends while a request is in flight.
                register_codebtain.setClickable(false);
                break;
            case  R.id.register_ok:
                String mobileNum = mobilemode_mobileInput.getText().toString();
                if (mobileNum.isEmpty()) {
                    mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);
                    mobilemode_mobileInput.setHint(R.string.register_Mobile);
                    Toast.makeText(curact, R.string.register_Mobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Register accepts only an 11-digit mobile number, so an email that was allowed to
                // request a code is rejected here.
                if (mobilemode_mobileInput.length() != 11 || !isMobileNum(mobilemode_mobileInput.getText().toString())) {
                    mobilemode_mobileInput.setHint(R.string.register_orrectMobile);
                    mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);
                    Toast.makeText(curact, R.string.orrectMobile, Toast.LENGTH_SHORT).show();
                    return;
                }
                String password = mobilemode_passwordInput.getText().toString();
                if (password.isEmpty()) {
                    mobilemode_password.setBackgroundResource(R.drawable.bg_login_error);
                    Toast.makeText(curact, R.string.PasswordNull, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (password.length() < 6) {
                    mobilemode_password.setBackgroundResource(R.drawable.bg_login_error);
                    Toast.makeText(curact, R.string.password_length, Toast.LENGTH_SHORT).show();
                    return;
                }
                String againPassword = mobilemode_againInput.getText().toString();
                if (!againPassword.equals(password) || againPassword.isEmpty()) {
                    mobilemode_again.setBackgroundResource(R.drawable.bg_login_error);
                    Toast.makeText(curact, R.string.Password_2_Null, Toast.LENGTH_SHORT).show();
                    return;
                }


                String verifycode = register_codeInput.getText().toString();
                if (verifycode.isEmpty()) {
                    register_code.setBackgroundResource(R.drawable.bg_login_error);
                    register_codeInput.setHint(R.string.register_code07);
                    Toast.makeText(curact, R.string.register_code_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                doPostReg(mobileNum, password, verifycode);
                break;

        }
    }

    /**
     * Returns as soon as the request is queued. Volley delivers the result later on the main
     * thread through onResponse or onErrorResponse.
     */
    private String doPostverifycode(final String phone){
        String url = application.apiaddr+"aodkey/verifycode";
        RequestQueue mQueue = application.getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String arg0) {
                Log.d("aabbcc", "response -> " + arg0);
                try {
                    JSONObject object = new JSONObject(arg0);
                    int result = object.getInt("status");
                    // The status is read from the JSON body, not from the HTTP code. On 200 the
                    // label shows 120 at once to match count=60*2, and the first tick follows one
                    // second later, so both numbers must change together.
                    if (result == 200) {
                        Toast.makeText(curact, R.string.register_get_code_seccese, Toast.LENGTH_SHORT).show();
                        register_codebtain.setText("120"+getResources().getString(R.string.register_get_code));
                        count=60*2;
                        handler.postDelayed(runnable,1000);
                    } else {
                        String errorString = object.getString("message");
                        Toast.makeText(curact, "" + errorString, Toast.LENGTH_SHORT).show();
                        // The button is enabled again so the user can retry after a server-side
                        // refusal.
                        register_codebtain.setClickable(true);
                    }
                } catch (JSONException e) {
                    Log.e("aabbcc", e.getMessage(), e);
                    // A body that does not parse also enables the button again, so a retry is not
                    // locked out.
                    register_codebtain.setClickable(true);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Log.e("aabbcc", arg0.getMessage(), arg0);
                Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
                // Network and timeout failures end here and enable the button again.
                register_codebtain.setClickable(true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params=new HashMap<>();
                params.put("phone", phone);
                // The type value is a constant "0" sent with the phone.
                params.put("type", "0");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String timestamp=System.currentTimeMillis() / 1000 + "";
                String noncestr="" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
                String signstr =  CtrApp.getmySignature(getParams().toString(), "", timestamp, noncestr);
                headers.put("token", "");
                headers.put("timestamp", timestamp);
                headers.put("nonce", "aod12346"+noncestr);
                headers.put("signature", signstr);

                return headers;
            }
        };

        // The first attempt waits 6000 ms. With one retry and a backoff multiplier of 1.0, the
        // retry waits 12000 ms, so the error listener can run up to about 18 seconds after the
        // tap.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(6000, 1, 1.0f));


        mQueue.add(stringRequest);
        return "123";
    }
    private String doPostReg(final String phone, final String passwd, final String verifycode){
        // When CommonUtils.isFastClick(2) reports a repeat tap, no request is sent and null is
        // returned. Whether the toast appears depends on CommonUtils.msgflg.
        if(CommonUtils.isFastClick(2)){
            if(CommonUtils.msgflg<3)
                Toast.makeText(curact, R.string.click_fast, Toast.LENGTH_SHORT).show();
            return null;
        }
        String url = application.apiaddr+"user/register";
        RequestQueue mQueue = application.getRequestQueue();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String arg0) {
                Log.d("aabbcc", "response -> " + arg0);
                try {
                    JSONObject object = new JSONObject(arg0);
                    int result = object.getInt("status");
                    if (result == 200) {
                        Toast.makeText(curact, "注册成功", Toast.LENGTH_SHORT).show();
                        // Only status 200 closes the screen. Any other status keeps the entered
                        // fields and shows the server's message.
                        curact.finish();
                    } else {
                        String errorString = object.getString("message");
                        Toast.makeText(curact, "" + errorString, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Log.e("aabbcc", e.getMessage(), e);
                    // A body that cannot be parsed is reported with the same toast as a network
                    // failure.
                    Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Log.e("aabbcc", arg0.getMessage(), arg0);
                Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params=new HashMap<>();
                params.put("phone", phone);
                // The password goes into the body only in the form returned by AESUitls, and that
                // same value is part of the signed params string.
                params.put("passwd", AESUitls.getInstance().encryptData(passwd));
                params.put("code", verifycode);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                String timestamp=System.currentTimeMillis() / 1000 + "";
                String noncestr="" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE);
                String signstr =  CtrApp.getmySignature(getParams().toString(), "", timestamp, noncestr);
                headers.put("token","");
                headers.put("timestamp",  timestamp);
                headers.put("nonce", "aod12346" + noncestr);
                headers.put("signature",signstr);

                return headers;
            }
        };
        mQueue.add(stringRequest);
        return "123";
    }



    //设置字体不随系统字体设置发生变化
    @Override
    public Resources getResources() {
        // A new default Configuration is applied to the shared Resources on every call. Any system
        // setting is therefore reverted before each lookup, including the getString made on each
        // countdown tick.
        Resources res = super.getResources();
        Configuration config=new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config,res.getDisplayMetrics() );
        return res;
    }

}
