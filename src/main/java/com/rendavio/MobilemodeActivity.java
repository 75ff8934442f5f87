/*
 * Shows a phone-number and password sign-in screen, or, when the app object already holds a token
 * longer than 10 characters, jumps straight to MainActivity behind a brief loading dialog. Every
 * tap goes through one onClick switch. The agreement checkbox and the password-visibility toggle
 * each flip a boolean field, and the login button checks agreement, an 11-digit number and a
 * non-empty password before calling doPostLogin. doPostLogin sends a Volley POST; on success it
 * copies token, mobile and optional car, device and borrow data into the shared CtrApp fields,
 * saves the number and a password hash, and opens MainActivity. The loadingDialog field is shared
 * by showloading, a delayed dismiss, its own dismiss listener and onDestroy.
 */
package com.rendavio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.AESUitls;
import com.utils.CommonUtils;
import com.utils.ConvertUtils;
import com.utils.MyTextWatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MobilemodeActivity extends Activity implements View.OnClickListener {
    private TextView loginmode_explain;
    private LinearLayout mobilemode_checkExplain;
    private Button mobilemode_register, mobilemode_btnpassword, mobilemode_login;
    private EditText mobilemode_mobileInput, mobilemode_passwordInput;
    private ImageView password_type, mobilemode_checkE;

    /**
     * Request code passed to requestPermissions; the same value is used whichever permission set
     * is asked for.
     */
    private final int REQUEST_READ_PHONE_STATE = 2;

    /**
     * Holds this activity as the context for toasts and for the isDestroyed check in the delayed
     * dismiss; onDestroy sets it to null.
     */
    private Activity curact;
    private Dialog loadingDialog;
    /**
     * Process-wide application object; the login response overwrites its session and device
     * fields, and the auto-login check reads its token.
     */
    private CtrApp application;
    private RelativeLayout mobilemode_mobile, mobilemode_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the permission request is issued on every creation of
        // this screen, before any view exists.
        checkPermission();
        System.out.println("Mobile-onCreate==========");
        setContentView(R.layout.activity_mobilemode);

        application = (CtrApp) this.getApplication();
        curact = this;

        loginmode_explain = (TextView) findViewById(R.id.loginmode_explain);//AOD协议
        mobilemode_checkExplain = (LinearLayout) findViewById(R.id.mobilemode_checkExplain);//AOD协议check框
        mobilemode_mobile = (RelativeLayout) findViewById(R.id.mobilemode_mobile);
        mobilemode_password = (RelativeLayout) findViewById(R.id.mobilemode_password);
        password_type = (ImageView) findViewById(R.id.password_type);//密码可见性View
        mobilemode_checkE = (ImageView) findViewById(R.id.mobilemode_checkE);//check框View

        mobilemode_register = (Button) findViewById(R.id.mobilemode_register);//注册
        mobilemode_btnpassword = (Button) findViewById(R.id.mobilemode_btnpassword);//忘记密码
        mobilemode_login = (Button) findViewById(R.id.mobilemode_login);//登录
        mobilemode_mobileInput = (EditText) findViewById(R.id.mobilemode_mobileInput);//输入手机号
        mobilemode_passwordInput = (EditText) findViewById(R.id.mobilemode_passwordInput);//输入密码

        loginmode_explain.setOnClickListener(this);
        mobilemode_checkExplain.setOnClickListener(this);
        mobilemode_register.setOnClickListener(this);
        mobilemode_btnpassword.setOnClickListener(this);
        password_type.setOnClickListener(this);
        mobilemode_login.setOnClickListener(this);
        mobilemode_mobileInput.setOnClickListener(this);
        mobilemode_passwordInput.setOnClickListener(this);

        //判断字符个数
        mobilemode_mobileInput.addTextChangedListener(new MyTextWatcher(mobilemode_mobileInput, 10, curact, R.drawable.bg_login));
        mobilemode_passwordInput.addTextChangedListener(new MyTextWatcher(mobilemode_passwordInput, 10, curact, R.drawable.bg_login));

        //AOD协议效果
        loginmode_explain.setOnTouchListener(pressOnTouchListener);
        // setFlags replaces the paint's whole flag set with underline alone, rather than adding to
        // the flags already present; the colour set next is the same one the touch listener
        // restores on release.
        loginmode_explain.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        loginmode_explain.setTextColor(0xFF18324F);

        //自动填入 上次登陆的电话号码
        SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
        String n = login.getString("username", "");
        // The default "" means a first launch, or one with no saved number, leaves the field
        // empty. Otherwise the number saved after the last successful login is shown.
        if (!n.isEmpty()) {
            // Looks up the same view already held in mobilemode_mobileInput.
            EditText mobilemode = (EditText) findViewById(R.id.mobilemode_mobileInput);
            mobilemode.setText(n);
        }
        // Auto-login rule: a null token, or one of 10 characters or fewer, keeps the form on
        // screen. Any longer token skips the form. isLocked is set true here and only a successful
        // server login below sets it back to false.
        if (application.token != null && application.token.length() > 10) {
            application.isLocked = true;
            showloading(MobilemodeActivity.this);
            // Two independent timers: after 200 ms MainActivity is started and this screen
            // finishes; after 3000 ms the loading dialog is dismissed if it still exists.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MobilemodeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 200);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The null test comes first, so once the dialog has already been cleared (by
                    // onDestroy, a touch outside, or its dismiss listener) curact is never read.
                    if (null != loadingDialog && !curact.isDestroyed()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            }, 3000);
        }
    }

    private void checkPermission() {
        int privilege_state = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int privilege_permission_storage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int privilege_permission_storage_read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        // On API 23 and above it asks for external storage write, external storage read and phone
        // state together; on older versions it asks only for phone state. The request is sent
        // whatever the three checks above returned.
        ActivityCompat.requestPermissions(this, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE} : new String[]{Manifest.permission.READ_PHONE_STATE}
                , REQUEST_READ_PHONE_STATE);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            //AOD协议
            case R.id.loginmode_explain:
                intent = new Intent(MobilemodeActivity.this, ExplainActivity.class);
                startActivity(intent);
                break;
            //checkbox
            case R.id.mobilemode_checkExplain:
                // Flips the agreement flag and swaps the drawable to match; the login case refuses
                // to proceed while this flag is false.
                if (!ischeckExplain) {
                    mobilemode_checkE.setBackgroundResource(R.drawable.check_choose);
                    ischeckExplain = true;
                } else {
                    mobilemode_checkE.setBackgroundResource(R.drawable.check_unchoose);
                    ischeckExplain = false;
                }
                break;
            //手机号码注册
            case R.id.mobilemode_register:
                intent = new Intent(MobilemodeActivity.this, RegisterActivity.class);
                startActivity(intent);
                break;
            //忘记密码
            case R.id.mobilemode_btnpassword:
                intent = new Intent(MobilemodeActivity.this, ForgetpwdAct.class);
                startActivity(intent);
                break;
            //密码是否可见
            case R.id.password_type:
                // TYPE_CLASS_TEXT alone shows the password as plain text, and adding
                // TYPE_TEXT_VARIATION_PASSWORD masks it again; the icon and the flag track which
                // of the two is active.
                if (!ispasswordVisible) {
                    mobilemode_passwordInput.setInputType(InputType.TYPE_CLASS_TEXT);
                    password_type.setImageResource(R.drawable.visible);
                    ispasswordVisible = true;
                } else {
                    mobilemode_passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password_type.setImageResource(R.drawable.invisible);
                    ispasswordVisible = false;
                }
                // Puts the cursor after the last character after the input type changes, e.g. at
                // position 6 for "abc123".
                mobilemode_passwordInput.setSelection(mobilemode_passwordInput.getText().toString().length());
                break;

            //点击以后的动作，跳转页面
            /*
            * 1.判断是否选择协议
            * 2.判断手机号码正则规则
            * 3.判断密码是否为空
            * 4.跳主页面
            * */
            case R.id.mobilemode_login:
                // Checks run in a fixed order and only the first failure is reported: agreement,
                // empty number, wrong length or non-digits, then empty password. For example,
                // "1380013800" (10 digits) fails the length check, so the field gets the error
                // background and the corrected-number toast, and the password is never looked at.
                if (!ischeckExplain) {
                    Toast.makeText(curact, "未同意《AOD SMART 协议》", Toast.LENGTH_SHORT).show();
                } else {
                    if (mobilemode_mobileInput.length() == 0) {
                        mobilemode_mobileInput.setHint(R.string.register_orrectMobile);
                        mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);
                        Toast.makeText(curact, R.string.register_Mobile, Toast.LENGTH_SHORT).show();
                    } else if (mobilemode_mobileInput.length() != 11
                            || !isMobileNum(mobilemode_mobileInput.getText().toString())) {
                        mobilemode_mobileInput.setHint(R.string.register_orrectMobile);
                        mobilemode_mobile.setBackgroundResource(R.drawable.bg_login_error);
                        Toast.makeText(curact, R.string.register_orrectMobile, Toast.LENGTH_SHORT).show();
                    } else if (mobilemode_passwordInput.length() == 0) {
                        mobilemode_passwordInput.setHint(R.string.please_enter_your_password);
                        mobilemode_password.setBackgroundResource(R.drawable.bg_login_error);
                        Toast.makeText(curact, R.string.please_enter_your_password, Toast.LENGTH_SHORT).show();
                    } else if (mobilemode_mobileInput.length() == 0 || mobilemode_passwordInput.length() == 0) {
                    } else {
                        // Reached only when agreement is checked, the number is exactly 11 digits
                        // and the password is non-empty; the password is sent as typed and
                        // encrypted later in getParams.
                        doPostLogin(mobilemode_mobileInput.getText().toString(), mobilemode_passwordInput.getText().toString());
                    }
                }
                break;
        }
    }

    //手机号码正则规则
    public static boolean isMobileNum(String mobiles) {
        // Accepts exactly 11 ASCII digits and nothing else: "13800138000" matches, "+8613800138"
        // fails on the plus sign, and "138 0013 8000" fails on the spaces.
        String mobilenum = "^[0-9]{11}$";//此判断只确认是11位数字，不确认是哪个地区的
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(mobilenum);
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    public boolean isEmail(String email) {
        String pattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * 连接网络，用户登录
     */
    private String doPostLogin(final String phone, final String passwd) {
        // The endpoint is built by appending the path to the base address held by the application
        // object.
        String url = application.apiaddr + "user/login";
        // When CommonUtils.isFastClick(2) reports a repeated tap, no request is sent and null is
        // returned; the toast is shown only while CommonUtils.msgflg is below 3. Otherwise the
        // method returns "123", and onClick ignores the result either way.
        if (CommonUtils.isFastClick(2)) {
            if (CommonUtils.msgflg < 3) {
                Toast.makeText(curact, R.string.click_fast, Toast.LENGTH_SHORT).show();
            }
            return null;
        }

        // Volley delivers both listeners on the main thread, so they can touch views and start
        // activities directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response received");
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A status of 200 takes the success path. Any other status shows the
                            // server's message text. Non-JSON or missing keys raise JSONException
                            // and show the network-error toast.
                            if (jsonObject.getInt("status") == 200) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                if (data != null) {
                                    application.isLocked = false;
                                    application.token = data.getString("token");
                                    application.clientmobile = data.getString("mobile");

                                    application.wss_sendmsg(application.token);
                                    // Device, car and borrow fields are cleared before being
                                    // refilled, so values left from an earlier session do not
                                    // survive when the response leaves a section out.
                                    application.carno = "";
                                    application.devid = 0;
                                    application.ble_mac = "";
                                    application.lendid = 0;
                                    application.ble_addr = "";
                                    application.sn = "";
                                    // The three sections are optional: optJSONObject returns null
                                    // when a key is absent. Any failure inside them is only
                                    // printed, so login still continues with whatever fields were
                                    // set before the failure.
                                    try {
                                        JSONObject carInfo = data.optJSONObject("carInfo");
                                        if (carInfo != null) {
                                            application.carno = carInfo.getString("carno");
                                        }
                                        JSONObject DevInfo = data.optJSONObject("DevInfo");
                                        if (DevInfo != null) {
                                            application.devid = DevInfo.getInt("devid");
                                            application.sn = DevInfo.getString("sn");
                                            application.service_time = DevInfo.getLong("service_time");

                                            application.bt_key = DevInfo.getString("ble_key");
                                            //ble_mac 前面补 "0000" 后转成字节
                                            byte[] result1 = ConvertUtils.hexStr2Bytes("0000" + DevInfo.getString("ble_mac").replace(" ", ""));
                                            System.out.println("打印一下这个ble_mac1111" + result1);
                                            application.ble_mac = String.valueOf(ConvertUtils.byteArray2long(result1));
                                            System.out.println("打印一下这个ble_mac2222" + application.ble_mac);
                                            SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
                                            // The stored address is keyed by the device serial; an
                                            // empty string means none was saved for this sn.
                                            application.ble_addr = login.getString(application.sn, "");
                                        }
                                        JSONObject BorrowInfo = data.optJSONObject("BorrowInfo");
                                        if (BorrowInfo != null) {
                                            application.lendid = BorrowInfo.getInt("lendid");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                Intent intent = new Intent(MobilemodeActivity.this, MainActivity.class);
                                startActivity(intent);
                                // finish only schedules teardown, so the preference writes below
                                // still run within this callback.
                                finish();
                                SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
                                editor.putString("username", application.clientmobile);
                                // The hash is built from the mobile number the server returned,
                                // not the one typed; commit writes synchronously before
                                // saveuserinfo runs.
                                editor.putString("passwd", CtrApp.passwdHash(application.clientmobile, passwd));
                                editor.commit();
                                application.saveuserinfo();

                            } else {
                                String msg = jsonObject.getString("message");
                                Toast.makeText(curact, "" + msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e("aabbcc", "try--login " + e.getMessage(), e);
                            Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aabbcc", error.getMessage(), error);
                // Covers both transport failures and HTTP error statuses; the user sees the same
                // network-error toast as for unparseable JSON.
                Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The body carries the phone number as typed and the password passed through
                // AESUitls encryption.
                Map<String, String> map = new HashMap<String, String>();
                map.put("phone", phone);
                map.put("passwd", AESUitls.getInstance().encryptData(passwd));
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<String, String>();
                // Timestamp is in whole seconds. The nonce joins the current milliseconds with a
                // random non-negative int, e.g. 123456 and 789 give "123456789".
                String timestamp = (System.currentTimeMillis() / 1000) + "";
                int random = ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                String nonce = "" + System.currentTimeMillis() + random;
                // The signature covers the string form of the parameter map, the stored token, the
                // timestamp and the nonce. It is computed over the nonce before the prefix that
                // the header value carries.
                String signature = application.getmySignature(this.getParams().toString(), application.token, timestamp, nonce);
                header.put("token", "");
                header.put("timestamp", timestamp);
                header.put("nonce", "aod12346" + nonce);
                header.put("signature", signature);
                return header;
            }
        };

        // Only queues the request on the app-wide queue; the listeners above fire later, after
        // this method has returned.
        application.getRequestQueue().add(stringRequest);
        return "123";
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //按返回键，程序到后台运行
    @SuppressLint("InlinedApi")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the user to the home screen instead of closing this screen, so it stays in
        // the task; only the key-down event is consumed, and all other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing is dismissed here so it does not outlive its window; references
        // are then set to null.
        super.onDestroy();
        //关闭loading view
        if (null != loadingDialog && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        //去掉事件
        pressOnTouchListener = null;
        curact = null;
        application = null;
    }

    /*
   *显示loading弹窗
   */
    private void showloading(Context context) {
        // Builds a title-less dialog in the Dialog2 style that a touch outside closes, with an
        // image spinning about its centre once every 500 ms, linearly and forever.
        Dialog popup = new Dialog(context, R.style.Dialog2);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        popup.setContentView(R.layout.popup_public_loding);
        popup.setCanceledOnTouchOutside(true);
        ImageView loadingimg = (ImageView) popup.findViewById(R.id.loadingimg);
        Log.e("aabbcc", loadingimg.toString());
        AnimationSet animationSet = new AnimationSet(true);
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        animationSet.addAnimation(rotateAnimation);
        loadingimg.startAnimation(animationSet);

        popup.show();

        // Clears the shared field on any dismissal, so the delayed dismiss and onDestroy see null
        // instead of a closed dialog.
        popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadingDialog = null;
            }
        });
        // Stored only after show, so the field holds a dialog that was actually displayed.
        loadingDialog = popup;
    }

    //密码可见性View
    private boolean ispasswordVisible = false;
    //check框View
    private boolean ischeckExplain = false;

    //AOD协议效果（0,按下）1,抬起）
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener pressOnTouchListener = new View.OnTouchListener() {
        @SuppressLint("ResourceAsColor")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    loginmode_explain.setTextColor(0xFFFFFFFF);
                    break;
                case MotionEvent.ACTION_UP:
                    loginmode_explain.setTextColor(0xFF18324F);
                    break;
            }
            return false;
        }
    };

    //防止app字体改变
    @Override
    public Resources getResources() {

        // On every call the resources are reset to a default Configuration, e.g. a system font
        // scale of 1.3 is replaced by 1, so sp text sizes keep their base size. Every other
        // configuration field is reset to its default as well.
        Resources resources = super.getResources();

        Configuration configuration = new Configuration();

        configuration.setToDefaults();

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());

        return resources;

    }

}
