/*
 * Runs two update flows from one settings screen: an app version check against the server, and a
 * firmware update pushed over Bluetooth LE to the connected device. The firmware flow is a chain
 * of asynchronous steps. First the device's current version is read through a registered broadcast
 * receiver, then the server is asked for the latest firmware, the file is downloaded to internal
 * storage, and the device is told the new version and size. After that a Device object streams the
 * bytes, and the device is rescanned to confirm the new version. The stage field
 * update_verification decides which receiver branch reacts, and numbered updateHandler messages
 * act as the steps and timeouts between them. Every terminal path unregisters the receiver inside
 * a try, because it may already be unregistered.
 */
package com.rendavio;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalrero.controller.Device;
import com.utils.ConvertUtils;
import com.utils.DialogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateActivity extends BaseAct {
    private ImageButton bt_return; // 返回
    private RelativeLayout update_ota, update_app;
    private TextView app_version;
    /**
     * Application object shared by every step: it holds the BLE service, network flag, API base
     * addresses, token and the last read module version.
     */
    private CtrApp app;
    /**
     * This activity kept as a field so the anonymous listeners, the handler and the receiver can
     * use it as the context for dialogs and for finish().
     */
    private Activity curact;
    /**
     * Created only in updateBLE. The paths that call resetOta guard on otaDialog being non-null,
     * and otaDialog is assigned right after mDevice in the same method.
     */
    private Device mDevice;
    private ProgressBar otaDialogProgress;
    /**
     * Set from the server's filename with a fixed prefix. The same name is passed to downLoad, so
     * the written file and otaFilePath point to one location.
     */
    private String otaFileName = "";
    private String otaFilePath = "";
    /**
     * Latest firmware version reported by the server, later handed to ota_update together with the
     * file length.
     */
    private String otaVersion;
    /**
     * loadingDialog is reassigned at each waiting step, so only the most recent spinner is
     * dismissed. A non-null otaDialog marks that a transfer was started.
     */
    private Dialog otaDialog, loadingDialog;
    /**
     * Stage 2 means the version was received and the server request is pending. Later version
     * broadcasts are then ignored until the OTA success callback moves the stage to 3.
     */
    private int update_verification = 0;//升级flag  1==蓝牙版本  2==固件版本  3==升级状态
    /**
     * Holds the hex string from the first read. After the update it is compared with the newly
     * read value to tell success from failure.
     */
    private String oldVersion;// 升级前的模块版本 (app.ota_version 在重连时被清空)

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        app = (CtrApp) getApplication();
        curact = this;
        bt_return = (ImageButton) findViewById(R.id.bt_return);
        bt_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curact.finish();
            }
        });
        update_ota = (RelativeLayout) findViewById(R.id.update_ota);
        update_app = (RelativeLayout) findViewById(R.id.update_app);
        app_version = (TextView) findViewById(R.id.app_version);
        update_ota.setOnClickListener(ocl);
        update_app.setOnClickListener(ocl);
        // Shows the installed versionName with a fixed suffix. If the package lookup fails,
        // getVersion's fallback text is shown instead.
        app_version.setText(getVersion() + "-prod");
    }

    /**
     * One listener for both rows, dispatched by view id.
     */
    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.update_ota:
                    // The firmware update is offered only when lendid is 0. Any other value gets a
                    // toast and nothing else happens.
                    if (app.lendid == 0) {// 判断是否授权用户
                        requestDownloadPermission(curact);
                    } else {
                        Toast.makeText(app, "授权用户无权使用", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.update_app:
                    // The installed versionName is sent as-is and compared as a string with the
                    // server's answer.
                    doCheckVersion(getVersion());
                    break;
                default:
                    break;
            }
        }
    };

    private void openDownloadPage() {
        // The page URL is h5url with a fixed page name appended, and it is opened by whatever app
        // handles ACTION_VIEW for it.
        Uri uri = Uri.parse(((CtrApp) this.getApplication()).h5url + "download_aodsmart.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /*
     * 获取当前程序的版本号
     */
    private String getVersion() {
        // Returns the manifest versionName. On NameNotFoundException it logs and returns a fixed
        // fallback string, which then goes out as the version query in doCheckVersion.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "版本号未知";
    }

    private void requestDownloadPermission(Activity activity) {
        // From API 23 storage access is a runtime permission. Only the write permission is
        // checked, but both read and write are requested together under request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkPermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                // After asking, this method returns without calling networkAndConnectedBle, so the
                // update does not start on this tap.
                ActivityCompat.requestPermissions(activity, permissions, 0);
            } else {
                networkAndConnectedBle();
            }
        } else {
            // Below API 23 these permissions are granted at install time, so the flow goes
            // straight on.
            networkAndConnectedBle();
        }
    }

    /**
     * 判断蓝牙与网络
     */
    private void networkAndConnectedBle() {
        // Both a live BLE link and networkavailable above zero are needed, because the next steps
        // talk to the device and then to the server.
        if (app.mBluetoothLeService.state.isbleconnected()) { // 蓝牙已连接
            if (app.networkavailable > 0) {
                loadingDialog = DialogUtil.showloading(curact);
                // The stage is set before the receiver is registered and before the read is sent.
                // That way the first version reply is routed to the stage-1 branch and cannot
                // arrive unseen.
                update_verification = 1;//升级标志
                // Only this app's own broadcasts reach it: their sender must hold the app's permission.
                registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
                // Message 4 fires after 5 s unless the stage-1 version branch removes it. It only
                // dismisses the spinner and shows a timeout notice.
                updateHandler.sendEmptyMessageDelayed(4, 5000);
                // The reply comes back asynchronously as the byte-array extra ota_version on a
                // STATECHANG broadcast.
                app.mBluetoothLeService.Ble_Authmsg(0x11, "aabbcc".getBytes()); // 读取硬件版本号
            } else {
                Toast.makeText(app, R.string.no_network, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(app, R.string.please_connect, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取最新的固件信息，并版本比较
     */
    private String doGetLastVersion(final String version) {
        // Called only from the receiver's stage-1 branch, with the device version already turned
        // into a hex string. On status 200 the data object must carry filename, version and
        // download_url.
        String url = app.apiaddr + "digitaldevice/getLastVersion?version=" + version;
        Request<String> stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response -> " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int statuscode = jsonObject.getInt("status");
                            // The spinner is dismissed before the branch, so it goes away for both
                            // status outcomes.
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            if (statuscode == 200) {
                                // 获取到数据的部分在data中，根据实际情况存放不同的JSONObject或JSONArray
                                JSONObject json = jsonObject.getJSONObject("data");
                                // For example, a server filename fw.bin becomes ota_version_fw.bin
                                // and is stored under the app's internal files directory.
                                otaFileName = "ota_version_" + json.getString("filename");
                                otaVersion = json.getString("version");
                                System.out.println("打印一下值 读出来的===" + app.ota_version + "=== 返回的"+otaVersion);
                                final String url = json.getString("download_url");

                                // Built with a slash, while downLoad uses File(getFilesDir(),
                                // name). Both resolve to the same file, which readFirmware later
                                // opens by this path.
                                otaFilePath = app.getFilesDir().getPath() + "/" + otaFileName;
                                System.out.println("打印一下 === :" + otaFilePath + ":");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The update only goes ahead after the user confirms this
                                        // dialog. Dismissing it leaves the receiver registered and
                                        // the stage at 2.
                                        updateDialog(url);
                                    }
                                });
                            } else {
                                // Any non-200 status ends the attempt: the server's message is
                                // shown and the receiver removed.
                                String message = jsonObject.getString("message");
                                Toast.makeText(app, "" + message, Toast.LENGTH_SHORT).show();
                                try {
                                    unregisterReceiver(mGattUpdateReceiver);
                                } catch (Exception e) {
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed body only logs and dismisses the spinner.
                            Log.e("aabbcc", e.getMessage(), e);
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport failure ends the attempt the same way as a non-200 status.
                        Log.e("aabbcc", error.getMessage(), error);
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        Toast.makeText(app, R.string.netword_error, Toast.LENGTH_SHORT).show();
                        try {
                            unregisterReceiver(mGattUpdateReceiver);
                        } catch (Exception e) {
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;// 无参数，传空
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                String timestamp = "" + System.currentTimeMillis() / 1000;
                String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                String signature = CtrApp.getmySignature("{version=" + version + "}", app.token, timestamp, nonces);
                headers.put("token", app.token);
                headers.put("timestamp", timestamp);
                headers.put("nonce", "aod12346" + nonces);
                headers.put("signature", signature);
                return headers;
            }
        };
        // Only queues the request; the outcome is handled in the listeners above. The returned
        // string is not the server result.
        app.getRequestQueue().add(stringRequest);
        return "123";
    }

    private void updateDialog(final String download_url) {
        // On confirmation the spinner is shown first, because downLoad runs on its own thread and
        // the next visible change only comes from its result or from a broadcast.
        DialogUtil.showDialog(curact, "是否进行更新？",true,( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog = DialogUtil.showloading(curact);
                try {
                    downLoad(download_url, otaFileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }),null);
    }

    /**
     * 开始升级蓝牙程序
     */
    private void updateBLE() {
        // Does nothing when the service has no device, so no progress dialog appears. The transfer
        // itself starts in onServicesDiscovered, which posts message 1.
        if (app.mBluetoothLeService.getDevice() != null) {
            mDevice = new Device(app.mBluetoothLeService.getDevice(), null, 0);
            mDevice.setCallback(mDeviceCallback);
            mDevice.connect(curact);
            otaDialog = DialogUtil.showProgressDialog(curact);
            // The progress bar lives inside the dialog layout. The state-2 callback updates it as
            // bytes are sent.
            otaDialogProgress = (ProgressBar) otaDialog.findViewById(R.id.progress);
        }
    }

    /**
     * Main-thread handler whose message codes drive the flow: 1 starts the transfer, 2 shows a
     * message, 3 to 7 are timeouts or follow-up steps. onDestroy sets it to null, which is why
     * callbacks check for null before posting.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Reads the whole downloaded file into memory and passes the bytes to
                    // startOta. Progress and result come back through onOtaStateChanged.
                    mDevice.startOta(readFirmware(otaFilePath));
                    break;
                case 2:
                    // Expects the text to show under the bundle key meg.
                    String meg = msg.getData().getString("meg");
                    DialogUtil.showDialogSingleButton(curact, meg, getResources().getString(R.string.i_know), (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }));
                    break;
                case 3:// 蓝牙响应超时
                    // Armed for 10 s after ota_update. Reached only if the device sends neither
                    // ota_succes nor ota_feild in time, and it ends the attempt.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        unregisterReceiver(mGattUpdateReceiver);
                    } catch (Exception e) {
                        Log.e("minefragment", "onPause");
                    }
                    DialogUtil.showDialogSingleButton(curact, "升级失败，设备未响应", getResources().getString(R.string.i_know),( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    }));
                    break;
                case 4://蓝牙版本号超时
                    // Unlike the other timeouts it does not unregister the receiver, so a late
                    // version reply would still take the stage-1 path.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    DialogUtil.showDialogSingleButton(curact, "读取版本号超时", getResources().getString(R.string.i_know), (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }));
                    break;
                case 5: // 重新扫描设备
                    // Posted 8 s after OTA success. It starts a scan and arms the 15 s reconnect
                    // deadline, which bluestate and islinked broadcasts later replace.
                    app.mBluetoothLeService.starscan();
                    updateHandler.sendEmptyMessageDelayed(6, 15 * 1000);
                    break;
                case 6://重新连接设备超时，提示设备未能重新连接
                    // resetOta is called only when otaDialog exists, which guarantees mDevice was
                    // created in updateBLE.
                    if (otaDialog != null) {
                        mDevice.resetOta(); // 升级失败
                        otaDialog.dismiss();
                    }
                    try {
                        unregisterReceiver(mGattUpdateReceiver);
                    } catch (Exception e) {
                        Log.e("minefragment", "onPause");
                    }
                    DialogUtil.showDialogSingleButton(curact, "设备未能重新连接", getResources().getString(R.string.i_know), (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }));
                    break;
                case 7:// 升级完成后读取版本号超时
                    // Armed by islinked in stage 3 and cancelled when the post-update version
                    // arrives. Otherwise the transfer is treated as finished but unconfirmed.
                    if (otaDialog != null) {
                        mDevice.resetOta(); // 升级失败
                        otaDialog.dismiss();
                    }
                    try {
                        unregisterReceiver(mGattUpdateReceiver);
                    } catch (Exception e) {
                        Log.e("minefragment", "onPause");
                    }
                    DialogUtil.showDialogSingleButton(curact, "升级完成，读取版本号超时", getResources().getString(R.string.i_know), (new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }));
                    break;
            }
        }
    };

    /**
     * Receives connection and OTA events for the Device built in updateBLE. UI work in states 0
     * and 2 goes through runOnUiThread or View.post.
     */
    private Device.Callback mDeviceCallback = new Device.Callback() {
        @Override
        public void onConnected(Device device) {
        }

        @Override
        public void onDisconnected(Device device) {
        }

        @Override
        public void onServicesDiscovered(Device device) {
            // Posting message 1 moves the firmware read and startOta onto the handler's thread.
            if (updateHandler != null) // null once the screen is gone
                updateHandler.sendEmptyMessage(1);
        }

        @Override
        public void onOtaStateChanged(final Device device, int state) {
            switch (state) {
                // Any failure reported by the Device ends the attempt with the generic failure
                // dialog and unregisters the receiver.
                case 0: // 升级失败
                    Log.e("ota", "ota failure ");
                    if (otaDialog != null) {
                        otaDialog.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showDialogSingleButton(curact, getResources().getString(R.string.update_fail), getResources().getString(R.string.i_know), (new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }));
                        }
                    });
                    try {
                        unregisterReceiver(mGattUpdateReceiver);
                    } catch (Exception e) {
                        Log.e("minefragment", "onPause");
                    }
                    break;
                case 1:// 蓝牙升级成功重新连接设备
                    Log.e("ota", "ota success");
                    // Stage 3 switches the receiver into reconnect mode. Its bluestate, islinked
                    // and voltage_boolen branches only act in this stage.
                    update_verification = 3;
                    if (updateHandler != null)
                        updateHandler.sendEmptyMessageDelayed(5, 8 * 1000);// 升级成功8s后重新扫描
                    break;
                case 2: // 升级进行中
                    // The value is read again when the posted runnable runs, so the bar shows the
                    // latest progress and not the value at event time.
                    Log.e("ota", "ota progress : " + device.getOtaProgress());
                    if (otaDialog != null) {
                        otaDialogProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                otaDialogProgress.setProgress(device.getOtaProgress());
                            }
                        });
                    }
                    break;
            }
        }
    };


    /**
     * 升级前 升级后查看版本号
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        // Every STATECHANG broadcast can carry several flags. Each is tested on its own, in order,
        // so one intent may trigger more than one branch. The outer catch only logs, so an
        // exception skips the remaining checks for that intent.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
            Log.d("minefragment", "mGattUpdateReceiver:onReceive");
            boolean ota_succes = intent.getBooleanExtra("ota_succes", false);
            boolean ota_feild = intent.getBooleanExtra("ota_feild", false);
            boolean bluestate = intent.getBooleanExtra("bluestate", false);
            boolean islinked = intent.getBooleanExtra("islinked", false);
            boolean voltage_boolen = intent.getBooleanExtra("voltage_boolen", false);
            final byte[] version = intent.getByteArrayExtra("ota_version");
            System.out.println("收到广播了吗===" + action + "==" + ota_feild + ota_succes + version);

            // In stage 3 each bluestate broadcast moves the reconnect deadline to 8 s from now.
            // Success at 0 s arms message 5 at 8 s, which arms 6 at 23 s; a bluestate at 10 s
            // replaces that with 6 at 18 s.
            if (bluestate) {
                if (update_verification == 3) {
                    updateHandler.removeMessages(6);
                    updateHandler.sendEmptyMessageDelayed(6, 8 * 1000);// 等待重新连接设备时间
                }
            }
            if (islinked) {
                // Link restored: the reconnect deadline is dropped, and a 12 s deadline for the
                // version reply takes its place.
                if (update_verification == 3) {
                    updateHandler.removeMessages(6);
                    updateHandler.sendEmptyMessageDelayed(7, 12 * 1000);// 等待版本号响应时间
                }
            }
            if (voltage_boolen) {
                if (update_verification == 3) {
                    // In stage 3 this repeats the version read from networkAndConnectedBle. The
                    // reply comes back through the version branch below.
                    app.mBluetoothLeService.Ble_Authmsg(0x11, "aabbcc".getBytes()); // 读取硬件版本号
                }
            }
            if (version != null) {
                if (update_verification == 1) {//1==蓝牙版本
                    // Moving to stage 2 first means a duplicate version broadcast cannot send a
                    // second server request.
                    update_verification = 2;
                    updateHandler.removeMessages(4);//取消读取版本号超时
                    // The hex form is the string sent to the server and the value compared after
                    // the update.
                    app.ota_version = oldVersion = ConvertUtils.byte2HexStr2(version);
                    System.out.println("打印一下值 读出的===" + app.ota_version);
                    doGetLastVersion(app.ota_version);
                } else if (update_verification == 3) {// 3==升级状态
                    // oldVersion is set here because stage 3 can only be reached after the stage-1
                    // branch assigned it. An unchanged hex string after the update counts as
                    // failure.
                    updateHandler.removeMessages(7);
                    if (otaDialog != null) {
                        otaDialog.dismiss();
                    }
                    if (oldVersion.equals(ConvertUtils.byte2HexStr2(version))) {
                        DialogUtil.showDialogSingleButton(curact, getResources().getString(R.string.update_fail), getResources().getString(R.string.i_know), (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }));
                    } else {
                        DialogUtil.showDialogSingleButton(curact, getResources().getString(R.string.update_complete), getResources().getString(R.string.i_know), (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }));
                    }

                    System.out.println("打印一下值 原来的===" + app.ota_version + "=== 升级后的===" + ConvertUtils.byte2HexStr2(version));
                    // The stage stays 3 after this, but with the receiver removed no further
                    // broadcasts reach these branches.
                    try {
                        unregisterReceiver(mGattUpdateReceiver);
                    } catch (Exception e) {
                        Log.e("minefragment", "onPause");
                    }
                }
            }
            if (ota_succes) {
                // The device accepted the ota_update announcement: the 10 s no-response timer is
                // cancelled and the BLE transfer connection is opened.
                updateHandler.removeMessages(3);
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                updateBLE();
            }
            if (ota_feild) {
                // The device refused the update. resetOta runs only if a transfer dialog already
                // exists, and the attempt ends.
                updateHandler.removeMessages(3);//取消蓝牙响应超时设置
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (otaDialog != null) {
                    mDevice.resetOta(); // 升级失败
                    otaDialog.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.showDialogSingleButton(curact, "升级失败，设备拒绝升级", getResources().getString(R.string.i_know), (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }));
                    }
                });
                try {
                    unregisterReceiver(mGattUpdateReceiver);
                } catch (Exception e) {
                    Log.e("minefragment", "onPause");
                }
            }
            // A disconnect while a transfer dialog exists counts as failure before stage 3. In
            // stage 3 a disconnect belongs to the reconnect phase, which is handled by the timers
            // above.
            if (app.mBluetoothLeService.state.isbledisconnected() && otaDialog != null && update_verification != 3) { // 设备断开
                if (otaDialog != null) {
                    mDevice.resetOta(); // 升级失败
                    otaDialog.dismiss();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogUtil.showDialogSingleButton(curact, getResources().getString(R.string.update_fail), getResources().getString(R.string.i_know), (new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }));
                    }
                });
                try {
                    unregisterReceiver(mGattUpdateReceiver);
                } catch (Exception e) {
                    Log.e("minefragment", "onPause");
                }
            }
        } catch (Exception e) {
            Log.e("minefragment", "Try--mGattUpdateReceiver");
        }
        }
    };

    /**
     * 读取下载的固件文件
     */
    private byte[] readFirmware(String fileName) {
        // Sizes the buffer from available() and fills it with a single read, so it relies on a
        // local file reporting its full length. It returns null on IOException.
        try {
            File file = new File(fileName);
            FileInputStream stream = new FileInputStream(file);

            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            return data;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 下载升级文件
     */
    public void downLoad(final String path, final String FileName) {
        // Runs on a new thread because HttpURLConnection must not block the main thread. Results
        // go back through runOnUiThread and updateHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File target = new File(app.getFilesDir(), FileName);
                    String baseDir = app.getFilesDir().getCanonicalPath();
                    // Keeps the target inside the files directory. A name like
                    // ota_version_a/../../x resolves outside and throws, which ends in the failure
                    // dialog below. Adding the separator also rejects a sibling whose path merely
                    // begins with the same text.
                    if (!target.getCanonicalPath().startsWith(baseDir + File.separator)) {
                        throw new IOException("Invalid file name: " + FileName);
                    }
                    URL url = new URL(path);// 获取地址
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        // Both connect and read are limited to 5 s each; a timeout throws into the
                        // outer catch.
                        conn.setReadTimeout(5 * 1000);
                        conn.setConnectTimeout(5 * 1000);
                        conn.setRequestProperty("Charset", "UTF-8");
                        conn.setRequestMethod("GET");
                        System.out.println("打印一下值 === " + conn.getResponseCode());
                        // Only HTTP 200 counts as success. The body is copied in 1024-byte chunks
                        // until read returns -1.
                        if (conn.getResponseCode() == 200) {
                            InputStream stream = conn.getInputStream();
                            FileOutputStream out = null;
                            if (stream != null) {
                                out = new FileOutputStream(target);
                                byte[] buff = new byte[1024];
                                int len = 0;
                                while ((len = stream.read(buff)) != -1) {
                                    out.write(buff, 0, len);
                                }
                                stream.close();
                            }
                            if (out != null) {
                                out.flush();
                                out.close();
                                // Posted only once the file is flushed and closed, so readFirmware
                                // sees the complete file when it takes its length.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The announcement carries the server version and the byte
                                        // count. The device answers with ota_succes or ota_feild,
                                        // and message 3 fires after 10 s if neither comes.
                                        app.mBluetoothLeService.ota_update(otaVersion, readFirmware(otaFilePath).length);
                                        if (updateHandler != null)
                                            updateHandler.sendEmptyMessageDelayed(3, 10 * 1000);// 启动蓝牙响应计时 10秒未响应
                                    }
                                });
                            }
                        } else {
                            // Any other status ends the attempt: the spinner is dismissed, the
                            // receiver removed and the failure dialog shown.
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            try {
                                unregisterReceiver(mGattUpdateReceiver);
                            } catch (Exception e) {
                                Log.e("minefragment", "onPause");
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtil.showDialogSingleButton(curact, getResources().getString(R.string.update_fail), getResources().getString(R.string.i_know), (new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    }));
                                    System.out.println("打印一下值 === " + 1848);
                                }
                            });
                        }
                } catch (Exception e) {
                    // Catches the path check, the URL, connection, timeout and write errors alike,
                    // and ends the attempt the same way as a bad status.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    try {
                        unregisterReceiver(mGattUpdateReceiver);
                    } catch (Exception e1) {
                        Log.e("minefragment", "onPause");
                    }
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogUtil.showDialogSingleButton(curact, getResources().getString(R.string.update_fail), getResources().getString(R.string.i_know), (new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                }
                            }));
                        }
                    });
                    System.out.println("打印一下值 === " + "try catch" + e);
                }
            }
        }).start();
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        // Listens to the single STATECHANG action. All state travels in the intent's extras, which
        // the receiver tests one by one.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.STATECHANG);
        return intentFilter;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeouts are removed before the handler is nulled. Callbacks that check for null
        // then stop posting, and the receiver is removed in case a flow was still running.
        updateHandler.removeMessages(4);
        updateHandler.removeMessages(3);
        updateHandler.removeMessages(5);
        updateHandler.removeMessages(6);
        updateHandler.removeMessages(7);
        updateHandler = null;
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception e){

        }

    }

    /***
     * 获取服务器端最新升级版本
     */
    private String doCheckVersion(final String version) {
        // The app update check needs no Bluetooth and no receiver. It queries the server with the
        // installed versionName and, when a different version comes back, offers to open the
        // download page.
        loadingDialog = DialogUtil.showloading(curact);
        String url = app.apiaddr + "version/check?client=aodsmart&version=" + version;
        System.out.println("=========" + url);
        Request<String> stringRequest = new StringRequest(Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        Log.d("aabbcc", "response -> " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int statuscode = jsonObject.getInt("status");
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                            if (statuscode == 200) {
                                // 获取到数据的部分在data中，根据实际情况存放不同的JSONObject或JSONArray
                                JSONObject json = jsonObject.getJSONObject("data");
                                final String ver = json.getString("ver");
                                // Any difference counts, with no numeric ordering: installed 1.2.0
                                // and server 1.1.9 also prompt. An empty ver is treated as already
                                // current.
                                if (!TextUtils.isEmpty(ver) && !ver.equals(version)) {// 不相等说明要升级版本了
                                    DialogUtil.showDialog(curact, "检测到有新版本：" + ver + "\n是否进行更新？", true,( new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                openDownloadPage();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }),null);
                                } else {
                                    Toast.makeText(app, "当前已是最新版本", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                String message = jsonObject.getString("message");
                                Toast.makeText(app, "" + message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e("aabbcc", e.getMessage(), e);
                            if (loadingDialog != null)
                                loadingDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("aabbcc", error.getMessage(), error);
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        Toast.makeText(app, R.string.netword_error, Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;// 无参数，传空
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map headers = new HashMap();
                String timestamp = "" + System.currentTimeMillis() / 1000;
                String nonces = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                // The signed text lists both query parameters, client and version, in the same
                // braced form used in doGetLastVersion.
                String signature = CtrApp.getmySignature("{client=aodsmart,version=" + version + "}", app.token, timestamp, nonces);
                headers.put("token", app.token);
                headers.put("timestamp", timestamp);
                headers.put("nonce", "aod12346" + nonces);
                headers.put("signature", signature);
                return headers;
            }
        };
        // As with doGetLastVersion, the returned string is fixed; the real answer arrives in the
        // listeners.
        app.getRequestQueue().add(stringRequest);
        return "123";
    }
}
