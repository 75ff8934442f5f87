/*
 * Builds the account screen: it inflates the layout, shows the phone number held in CtrApp, and
 * sends taps on every row through one shared listener that opens other screens. Some rows are
 * gated on app state: a selected device (devid), a Bluetooth secret flag of 1, and a zero lendid.
 * Logging out clears the stored token, closes the socket and BLE links, starts MobilemodeActivity
 * in a fresh task and broadcasts closeAll. The scan-test row, shown only when test_auth is set,
 * returns through onActivityResult to doSelectCar, which posts the selected devid with signed
 * headers. onCreateView must run before the other callbacks, because they all read the app
 * reference it assigns.
 */
package com.rendavio;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.utils.DialogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {
    /**
     * Assigned in onCreateView. Every handler reads it, so it is null until the view exists.
     */
    private CtrApp app;
    private TextView mobile;
    /**
     * Each of these rows, and the two below, gets the shared listener ocl.
     */
    private RelativeLayout car_manage,safe,setting,help,exit,car_set, update,pay;
    private RelativeLayout scan_test,debug;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frame_mine, container, false);
        System.out.println("mine-onCreateView==========");
        // The app reference must be set before the setText and listener wiring below use it.
        app = (CtrApp) getActivity().getApplication();

        mobile = (TextView) view.findViewById(R.id.mobile);
        car_manage= (RelativeLayout) view.findViewById(R.id.car_manage);
        safe= (RelativeLayout) view.findViewById(R.id.safe);
        setting= (RelativeLayout) view.findViewById(R.id.setting);
        help= (RelativeLayout) view.findViewById(R.id.help);
        update= (RelativeLayout) view.findViewById(R.id.update);
        pay= (RelativeLayout) view.findViewById(R.id.pay);
        exit= (RelativeLayout) view.findViewById(R.id.exit);
        car_set= (RelativeLayout) view.findViewById(R.id.car_set);

        scan_test= (RelativeLayout) view.findViewById(R.id.scan_test);
        debug= (RelativeLayout) view.findViewById(R.id.debug);

        // The number is read once, when the view is created. onResume does not refresh it.
        mobile.setText(app.clientmobile);

        car_manage.setOnClickListener(ocl);
        safe.setOnClickListener(ocl);
        setting.setOnClickListener(ocl);
        help.setOnClickListener(ocl);
        update.setOnClickListener(ocl);
        pay.setOnClickListener(ocl);
        exit.setOnClickListener(ocl);
        car_set.setOnClickListener(ocl);

        scan_test.setOnClickListener(ocl);
        debug.setOnClickListener(ocl);

        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // This is rechecked on every resume, so a change to test_auth made elsewhere shows up when
        // the user returns here.
        if (app.test_auth){
            scan_test.setVisibility(View.VISIBLE);
        }else{
            scan_test.setVisibility(View.GONE);
        }
    }
    // 从扫码测试页面返回后，若已选中车辆则提交默认车辆选择
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println("打印一下onActivityResult==="+requestCode+"--"+resultCode+"---"+app.devid);
        // Only request code 2, from the scan-test row, is handled here. A result code of 1 skips
        // selection. Any other code (RESULT_OK -1, RESULT_CANCELED 0) with devid > 0 posts it: for
        // example -1 with devid 7 calls doSelectCar(7).
        if(requestCode==2){
            if (resultCode!=1){
                if(app.devid>0) {
                    doSelectCar(app.devid);
                }
            }
        }
    }
    /**
     * 重新启动应用程序
     */
    private void restartApplication() {
        // Credentials and connections are torn down before the new task is started and the
        // broadcast is sent.
        cleartoken();
        final Intent intent = new Intent(app, MobilemodeActivity.class);
        // Together the flags make MobilemodeActivity the root of a fresh task and clear the
        // activities that task held.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        // Any receiver registered for this action gets closeAll=1.
        Intent intentt = new Intent("com.cxx.3300kt.LOCAL_BROADCAST");
        intentt.putExtra("closeAll",1);
        app.sendBroadcast(intentt);
        System.gc();
    }
    private void cleartoken(){
        Activity mainActivity = getActivity();
        // The token is overwritten with an empty string rather than removed. commit() writes
        // synchronously, before the in-memory token is nulled.
        SharedPreferences sharedPreferences = mainActivity.getSharedPreferences(
                "login", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("token", "");
        editor.commit();
        app.token=null;
        if (app.mSocketClient != null)
            app.mSocketClient.close();
        // BLE is torn down only when it is connected: disconnect, reset the secret flag to 0, then
        // close. With the flag at 0, later car_set or debug taps show the Bluetooth toast, since
        // those rows require 1.
        if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
            app.mBluetoothLeService.disconnect();
            app.mBluetoothLeService.setSecretflg(0);
            app.mBluetoothLeService.ble_close();}
    }
    /**
     * One listener dispatches on the view id. Ids with no case do nothing.
     */
    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.car_manage:
                    Intent intent = new Intent(app, VehicleManageActivity.class);
                    startActivity(intent);
                    break;
                case R.id.safe:
                    Intent intent2 = new Intent(app, SafeActivity.class);
                    startActivity(intent2);
                    break;
                case R.id.setting:
                    Intent intent3 = new Intent(app, SetActivity.class);
                    startActivity(intent3);
                    break;
                case R.id.help:
                    Intent intent4 = new Intent(app, HelpActivity.class);
                    startActivity(intent4);
                    break;
                case R.id.update:
                    Intent intent7 = new Intent(app, UpdateActivity.class);
                    startActivity(intent7);
                    break;
                case R.id.exit:
                    DialogUtil.showDialog(getActivity(), "是否退出登陆", true,  new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {// 点击确定按钮后的操作
                            restartApplication();
                        }
                    }, null);//点击取消按钮后的操作
                    break;
                case R.id.car_set:
                    // The checks run in order: device selected, Bluetooth flag equal to 1, lendid
                    // zero. The first one that fails shows its toast and breaks before the
                    // activity starts.
                    if (app.devid == 0) {
                        Toast.makeText(app, "请选择车辆", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (app.mBluetoothLeService == null || app.mBluetoothLeService.getSecretflg()!=1){
                        Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (app.lendid != 0) {
                        Toast.makeText(app, "授权用户无权进入", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent intent6 = new Intent(app, CarSetActivity.class);
                    startActivity(intent6);
                    break;
                case R.id.pay:
                    // Payment needs only a selected device, not Bluetooth.
                    if (app.devid == 0) {
                        Toast.makeText(app, "请选择车辆", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent intent8 = new Intent(app, OnlineActivity.class);
                    startActivity(intent8);
                    break;
                case R.id.scan_test: {
                    Intent intent9 = new Intent(app, ScanCarAct.class);
                    // Request code 2 is what onActivityResult matches to trigger the default-car
                    // post.
                    startActivityForResult(intent9, 2);
                    break;}
                case R.id.debug: {
                    // Debug history checks only the Bluetooth flag, not devid or lendid.
                    if (app.mBluetoothLeService == null || app.mBluetoothLeService.getSecretflg()!=1){
                        Toast.makeText(app, "蓝牙未连接", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Intent intent10 = new Intent(app, DebugHistoryActivity.class);
                    startActivity(intent10);
                    break;}
            }
        }
    };
    private String doSelectCar(final int devid){
        // The path is appended directly, so apiaddr must already end with a separator.
        String url = app.apiaddr+"aodsmart/appDefalultCarSelect";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("aabbcc", "doSelectCar==response -> " + response);
                try {
                    JSONObject result = new JSONObject(response);
                    // Only status 200 changes state, by setting user_role to 1. Other statuses and
                    // parse errors are only logged.
                    int status=result.getInt("status");// 200 = http request 成功
                    if (status == 200) {
                        app.user_role=1;
                    }
                } catch (JSONException e) {
                    Log.e("aabbcc", e.getMessage(), e);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On network failure the error is logged and a toast is shown. user_role
                        // stays unchanged.
                        Log.e("aabbcc", error.getMessage(), error);
                        Toast.makeText(app, R.string.netword_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }) {
            // 在这里设置需要post的参数
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<String, String>();
                // devid comes from the final parameter and is sent as a decimal string.
                map.put("devid", devid + "");
                return map;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The timestamp is in seconds. The nonce is the millisecond digits followed by a
                // random int in [0, MAX_VALUE): millis 5000 and random 42 give "500042".
                String timestamp = (System.currentTimeMillis() / 1000) + "";
                String nonce = System.currentTimeMillis() + ""
                        + ThreadLocalRandom.current()
                        .nextInt(0, Integer.MAX_VALUE);
                // The signature covers getParams().toString() (a HashMap rendering such as
                // "{devid=7}"), the token, the timestamp and the nonce without the prefix that is
                // added to the nonce header below.
                String signature = CtrApp.getmySignature(getParams()
                                .toString(), app.token, timestamp,
                        nonce);
                headers.put("token", app.token);
                headers.put("timestamp", timestamp);
                headers.put("nonce", "aod12346" + nonce);
                headers.put("signature", signature);
                return headers;
            }
        };
        // The request is queued and runs asynchronously, so the method returns before any
        // response. Results arrive only through the listeners above.
        app.getRequestQueue().add(stringRequest);
        return "123";
    }
}
