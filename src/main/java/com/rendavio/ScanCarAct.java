/*
 * Lets the user pick a test vehicle by typing or scanning a device serial, asks the server for
 * that vehicle, and stores the answer on the shared application object. The serial comes either
 * from the confirm button or from the scanner screen's result. Both paths lock the confirm button
 * and call doGetDevInfo, whose callbacks unlock it again. On success the vehicle number, device
 * id, serial and Bluetooth fields are written to CtrApp, user_role is reset to 0, the user info is
 * saved and any open Bluetooth link is closed. Leaving with a known devid and network first goes
 * through doSelectCar, which finishes the screen whatever the answer; all three requests are
 * Volley POSTs carrying the same four signed headers.
 */
package com.rendavio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.ConvertUtils;
import com.utils.DialogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

//扫描设备SN获取测试用车
public class ScanCarAct extends BaseAct {
    private ImageButton qcode_scan;
    private Button enter_ok;
    private EditText car_sn;
    private Activity curact;
    /**
     * Holds the last serial taken from the text box or from the scanner result.
     */
    private String device_sn = "";
    private Button time_backbtn;
    private TextView title_text;
    /**
     * Shared app state: API address, token, request queue and the current vehicle fields that this
     * screen reads and overwrites.
     */
    private CtrApp application;

    /**
     * Spinner shown only while doSelectCar waits; each of its callback paths dismisses it, and a
     * new call replaces it.
     */
    private Dialog loadingDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanadd);
        curact = this;
        this.application = (CtrApp) this.getApplication();
        title_text = (TextView) this.findViewById(R.id.title);
        title_text.setText("测试用车");
        car_sn = (EditText) this.findViewById(R.id.car_sn);

        time_backbtn = (Button) this.findViewById(R.id.time_backbtn);
        // Back either confirms the current vehicle on the server first or leaves at once. With a
        // devid and network, the button is disabled so a second tap cannot send a second request,
        // and doSelectCar re-enables it and finishes the screen on every outcome. Otherwise the
        // screen finishes right away with result code 1, the code every exit from this screen
        // uses.
        time_backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(application.devid != 0 && application.networkavailable > 0){
                    time_backbtn.setEnabled(false);
                    doSelectCar(application.devid);
                }else {
                    Intent getintent = getIntent();
                    setResult(1, getintent);
                    ScanCarAct.this.finish();
                }
            }
        });

        // Camera access is requested up front for the scanner screen with request code 0; the
        // user's answer is not handled here.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    0x0000);
        }

        qcode_scan = (ImageButton) this.findViewById(R.id.qcode_scan);
        qcode_scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 打开扫描界面扫描条形码或二维码
                Intent openCameraIntent = new Intent(curact, MipcaActivityCapture.class);
                // Request code 1 ties the scanner's reply to the branch in onActivityResult.
                startActivityForResult(openCameraIntent, 1);
            }
        });
        //设备编号按钮事件
        enter_ok = (Button)this .findViewById(R.id.enter_ok);
        enter_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                device_sn = car_sn.getText().toString() ;
                // An empty box only shows a toast and sends nothing.
                if(device_sn.equals("")){
                    Toast.makeText(curact, "设备编号不能为空",Toast.LENGTH_SHORT).show();
                }else{
                    System.out.println("打印一下点击了确定:"+device_sn);
                    // The button is made unclickable and given the pressed background until a
                    // doGetDevInfo callback restores it, so one serial is not sent twice while
                    // waiting.
                    enter_ok.setClickable(false);
                    enter_ok.setBackgroundResource(R.drawable.btn_confirm_h);
                    doGetDevInfo(device_sn);
                }
            }
        });
        // Only a nonzero user_role sends the role-change request, with user_auth "1"; a successful
        // scan later sets the role to 0, and a success in doSelectCar sets it to 1.
        if(application.user_role != 0){
            doSetAuth("1");
        }
    }
    /**
     * Only request code 1 with RESULT_OK is used: the text under key "result" is put into the box
     * and then takes the same path as the confirm button.
     */
    protected void onActivityResult(int requestCode, int resultcode, Intent data) {
        super.onActivityResult(requestCode, resultcode, data);

        if (requestCode == 1) {
            if (resultcode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // 显示扫描到的内容
                device_sn = bundle.getString("result");
                car_sn.setText(device_sn);
                // An empty scan gets the same toast as an empty box and sends nothing.
                if(device_sn.equals("")){
                    Toast.makeText(curact, "设备编号不能为空",Toast.LENGTH_SHORT).show();
                }else{
                    enter_ok.setClickable(false);
                    enter_ok.setBackgroundResource(R.drawable.btn_confirm_h);
                    System.out.println("打印一下 device_sn 得到数据:"+device_sn);
                    doGetDevInfo(device_sn);

                }
            }

        }

    }

    /**
     * Posts the serial as form field sn to useForTest. The returned string is fixed; the outcome
     * only shows in the callbacks, and each of them restores the confirm button: an answer that
     * was read, an unreadable answer, or a network error.
     */
    public String doGetDevInfo(final  String dev_code){
        String url = application.apiaddr + "aodsmart/useForTest";
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response -> " + response);
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            int ds = jsonObject.getInt("status");
                            // The button is restored as soon as the status is read, before the
                            // status is checked, so a refusal frees it too.
                            enter_ok.setClickable(true);
                            enter_ok.setBackgroundResource(R.drawable.mstart_button);
                            // Only status 200 counts as success; any other status shows the
                            // server's message text as a toast.
                            if(ds == 200){
                                JSONObject responseJSON= jsonObject.getJSONObject("data");
                                if (responseJSON != null){
                                            JSONObject car_item = responseJSON.getJSONObject("carinfo");
                                            if(car_item != null) {
                                                application.carno = car_item.getString("carno");
                                            }
                                            // The device object sits inside carinfo, not directly
                                            // under data.
                                            JSONObject item = car_item.getJSONObject("devinfo");
                                            if (item != null) {
                                                application.devid = item.getInt("devid");
                                                application.sn = item.getString("sn");
                                                application.bt_key = item.getString("ble_key");

                                                //ble_mac
                                                byte[]  b1=ConvertUtils.hexStr2Bytes("0000" + (item.getString("ble_mac").replace(" ","")));
                                                System.out.println("打印一下这个ble_mac1111"+b1);
                                                application.ble_mac = String.valueOf(ConvertUtils.byteArray2long(b1));
                                                System.out.println("打印一下这个ble_mac2222"+application.ble_mac);
                                                // The Bluetooth address is looked up in the "login"
                                                // preferences under the new device serial; a serial
                                                // with no entry gives an empty string.
                                                SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
                                                application.ble_addr = settings.getString(application.sn, "");
                                            }
                                    // The role is set to 0 before saving, so it is stored together
                                    // with the new vehicle fields.
                                    application.user_role = 0;
                                    //保存用户信息
                                    application.saveuserinfo();
                                    // When a listener is registered, it is told state 0 after the
                                    // new fields are saved.
                                    if(mOnBleStateChangeListener != null) {
                                        mOnBleStateChangeListener.onBleStateChange(0);
                                    }

                                    // The dialog's single button ends the screen with result code
                                    // 1; until it is pressed the screen stays open.
                                    DialogUtil.showDialogSingleButton(curact, "扫描测试车辆成功，请返回", getResources().getString(R.string.go_back), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            Intent getintent = getIntent();
                                            setResult(1, getintent);
                                            ScanCarAct.this.finish();
                                        }
                                    });

                                    // Any link the Bluetooth service holds is disconnected, its
                                    // secret flag set to 0 and closed, so nothing stays connected
                                    // after the vehicle fields change.
                                    if (application.mBluetoothLeService != null) {

                                        application.mBluetoothLeService.disconnect();
                                        application.mBluetoothLeService.setSecretflg(0);
                                        application.mBluetoothLeService.ble_close();
                                    }
                                }
                            }else{
                                String message = jsonObject.getString("message");
                                Toast.makeText(curact, message + "",Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An answer that cannot be read frees the button as a failed request does.
                            Toast.makeText(curact, R.string.netword_error,Toast.LENGTH_SHORT).show();
                            enter_ok.setClickable(true);
                            enter_ok.setBackgroundResource(R.drawable.mstart_button);
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError e)
            {
                // A network or server error shows the generic network toast and frees the button.
                Log.e("aabbcc", e.getMessage(), e);
                Toast.makeText(curact, R.string.netword_error,Toast.LENGTH_SHORT).show();
                enter_ok.setClickable(true);
                enter_ok.setBackgroundResource(R.drawable.mstart_button);
            }
        })
        {

            @Override
            protected Map<String, String> getParams()
            {
                // The single form field; getHeaders signs the text of this same map, so both must
                // stay in step.
                Map<String, String> params = new HashMap<String, String>();
                params.put("sn", dev_code);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // The timestamp is Unix seconds. The nonce is the current milliseconds followed by
                // a random non-negative int, e.g. 1000 ms and 42 give "100042". The signature
                // covers the parameter map's toString, the token, the timestamp and this nonce,
                // while the nonce header sends it with the fixed prefix in front.
                String timeSamp = ""+System.currentTimeMillis()/1000;
                String nonce = System.currentTimeMillis() + "" + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                String signature = CtrApp.getmySignature(getParams().toString(), application.token, timeSamp,nonce);

                headers.put("timestamp", timeSamp);
                headers.put("nonce", "aod12346" + nonce);
                headers.put("token", application.token);
                headers.put("signature", signature);
                return headers;
            }

        };

        // The request runs on the app's shared queue; the fixed return value says nothing about
        // the result.
        application.getRequestQueue().add(myReq);
        return "123";
    }

    /**
     * Posts user_auth to userRoleChange. Only status 400 leads to any action: its message is shown
     * in a dialog whose button confirms the current vehicle through doSelectCar when devid is set,
     * or else ends the screen with result 1. Any other status and any unreadable answer do
     * nothing, and a network error shows a toast.
     */
    public String doSetAuth(final String  auth){
        String url = application.apiaddr + "aodsmart/userRoleChange";
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response -> " + response);
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            int ds = jsonObject.getInt("status");
                            if(ds == 400){
                                String message = jsonObject.getString("message");
                                DialogUtil.showDialogSingleButton(curact, message, getResources().getString(R.string.go_back), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // A known devid is confirmed on the server first; that
                                        // call then finishes the screen itself.
                                        if(application.devid != 0){
                                            doSelectCar(application.devid);
                                        }else{
                                            Intent getintent = getIntent();
                                            setResult(1, getintent);
                                            ScanCarAct.this.finish();
                                        }

                                    }
                                });

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(final VolleyError e)
            {
                Log.e("aabbcc", e.getMessage(), e);
                Toast.makeText(curact, R.string.netword_error,Toast.LENGTH_SHORT).show();
            }
        })
        {

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_auth", auth);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Same signing scheme as in doGetDevInfo, applied to this request's parameter map.
                String timeSamp = ""+System.currentTimeMillis()/1000;
                String nonce = System.currentTimeMillis() + "" + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                String signature = CtrApp.getmySignature(getParams().toString(), application.token, timeSamp,nonce);

                headers.put("timestamp", timeSamp);
                headers.put("nonce", "aod12346" + nonce);
                headers.put("token", application.token);
                headers.put("signature", signature);
                return headers;
            }

        };

        application.getRequestQueue().add(myReq);
        return "123";
    }

    // 选择默认设备接口
    private String doSelectCar(final int devid) {
        // Shows a loading dialog, then posts devid to appDefalultCarSelect. On each callback path
        // (a status read, an unreadable answer, a network error) the dialog is dismissed, the back
        // button is re-enabled and the screen finishes with result 1; only status 200 also sets
        // user_role to 1.
        loadingDialog = DialogUtil.showloading(curact);
        String url = application.apiaddr + "aodsmart/appDefalultCarSelect";
        StringRequest myReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("aabbcc", "doSelectCar==response -> " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int ds = jsonObject.getInt("status");
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            time_backbtn.setEnabled(true);
                            // Only status 200 changes state; any other status still leaves the
                            // screen.
                            if (ds == 200) {
                                application.user_role = 1;
                            }
                            Intent getintent = getIntent();
                            setResult(1, getintent);
                            ScanCarAct.this.finish();
                        } catch (JSONException e) {
                            Log.e("aabbcc", e.getMessage(), e);
                            // An unreadable answer leaves the screen as a failed request does.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            time_backbtn.setEnabled(true);
                            setResult(1, getIntent());
                            ScanCarAct.this.finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError e) {
                Log.e("aabbcc", e.getMessage(), e);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                time_backbtn.setEnabled(true);
                Intent getintent = getIntent();
                setResult(1, getintent);
                ScanCarAct.this.finish();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // devid is sent as decimal text, e.g. 15 becomes "15".
                params.put("devid", devid + "");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String timeSamp = ""+System.currentTimeMillis()/1000;
                String nonce = System.currentTimeMillis() + "" + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                // Signed the same way as the other two requests, over this request's parameter
                // map.
                String signature = CtrApp.getmySignature(getParams().toString(), application.token, timeSamp, nonce);
                headers.put("token", application.token);
                headers.put("timestamp", timeSamp);
                headers.put("nonce", "aod12346"+nonce);
                headers.put("signature", signature);
                return headers;
            }

        };
        application.getRequestQueue().add(myReq);
        return "123";
    }



}
