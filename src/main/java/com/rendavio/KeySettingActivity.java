/*
 * Lets the user create, change or re-issue a shared key: it fills the form from the launching
 * Intent, packs the form into a 43-byte key record, and sends it to the server with a signed
 * Volley POST. The "mode" extra picks the path: 0 adds a key and finishes when the server accepts
 * it; 1 modifies a key and then writes the record over Bluetooth; any other value adds a key and
 * then writes it. Success over Bluetooth is reported by a STATECHANG broadcast carrying keystate
 * true. A 6-second handler message shows a failure dialog unless a reply, an error or that
 * broadcast cancels it first.
 */
package com.rendavio;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.liuwan.customdatepicker.widget.CustomDatePicker;
import com.utils.CommonUtils;
import com.utils.ConvertUtils;
import com.utils.DateUtil;
import com.utils.DialogUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class KeySettingActivity extends BaseAct {

    /**
     * Key id bytes parsed from the key_id text when OK is pressed; doAddShareKey sends them again
     * as hex.
     */
    private byte[] id_byte;
    private CustomDatePicker customDatePicker;
    private TextView endtime;
    private LinearLayout getAuth_time_end;
    private RadioGroup radiogroup;
    /**
     * Slot number from the "num" extra, 0x20 when it is missing; it goes into byte 0 of the record
     * and, as hex, into key_position.
     */
    private int keynum;
    /**
     * 0 adds a key, 1 modifies one, and any other value adds a key and then writes it over
     * Bluetooth; this choice is made in onCreate, on OK and in the add reply.
     */
    private int keymode;
    private byte[] create_byte;
    private CtrApp app;
    /**
     * Starts at 1, which stays in force in mode 0 because the first radio button is hidden there.
     */
    private int auth_grade = 1;
    private Button ok;
    private TextView key_id;
    private EditText lend_account;
    private Intent intent;
    private EditText remarks;
    private Dialog loadingDialog;
    private Activity curact;
    /**
     * Set only once OK has started a request, so success broadcasts that arrive before that are
     * ignored.
     */
    private boolean isenter = false;
    private TextView keytype;
    /**
     * Epoch seconds taken in mode 0; its hex form becomes the new key id.
     */
    private long curtimeint;
    /**
     * Creation time in epoch seconds from the "createtime" extra; mode 1 reuses it so the record
     * keeps its first creation time.
     */
    private long createtime;
    /**
     * Server-side id of the lend being edited; only doModifyShareKey sends it.
     */
    private int lendid=0;
    private ImageView tv_key_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keysetting);
        curact = this;
        app = (CtrApp) getApplication();
        intent = getIntent();
        key_id = (TextView) findViewById(R.id.key_id);
        lend_account = (EditText) findViewById(R.id.lend_account);
        endtime = (TextView) findViewById(R.id.endtime);
        keytype = (TextView) findViewById(R.id.keytype);
        remarks = (EditText) findViewById(R.id.remarks);
        tv_key_setting = (ImageView) findViewById(R.id.tv_key_setting);
        tv_key_setting.setOnClickListener(ocl);
        radiogroup = (RadioGroup) findViewById(R.id.radiogroup);
        radiogroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                radioCheck(checkedId);
            }
        });
        getAuth_time_end = (LinearLayout) findViewById(R.id.getAuth_time_end);
        getAuth_time_end.setOnClickListener(ocl);
        ok = (Button) findViewById(R.id.ok);
        ok.setOnClickListener(ocl);
        ImageButton timebackbtn = (ImageButton) findViewById(R.id.time_backbtn);
        timebackbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curact.finish();
            }
        });

        initDatePicker();

        keymode = intent.getIntExtra("mode", 0); // 0-新增 1-修改
        keynum = intent.getIntExtra("num", 0x20);
        System.out.println("打印一下接收值 keynum ："+keynum+"-----"+Integer.toHexString(keynum));

        // Mode 0 makes a new id from the current time and sets the default end time to this time
        // tomorrow.
        if (keymode == 0) {
            curtimeint = System.currentTimeMillis() / 1000;
            key_id.setText(ConvertUtils.byte2HexStr2(ConvertUtils.long2BytesArray(curtimeint)));
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            Date curzero2 = new Date();
            // Date is lenient, so adding one day past the last day of a month rolls over into the
            // next month.
            curzero2.setDate(new Date().getDate() + 1);
            endtime.setText(formatter2.format(curzero2));
            tv_key_setting.setVisibility(View.VISIBLE);
            RadioButton radio01=(RadioButton) findViewById(R.id.radio01);
            radio01.setVisibility(View.GONE);
        } else if (keymode == 1){
            // An odd-length id shorter than 20 characters gets a leading zero so that hexStr2Bytes
            // sees whole byte pairs, e.g. "ABC" becomes "0ABC".
            if(intent.getStringExtra("keyid").length()<20 && intent.getStringExtra("keyid").length()%2 !=0)
                key_id.setText("0" +intent.getStringExtra("keyid"));
            else
                key_id.setText(intent.getStringExtra("keyid"));
            lend_account.setText(intent.getStringExtra("lend_account"));
            // In mode 1 the borrower cannot be changed, because the modify request does not send
            // it.
            lend_account.setEnabled(false);
            remarks.setText(intent.getStringExtra("remarks"));
            endtime.setText(intent.getStringExtra("endtime"));
            lendid =intent.getIntExtra("lendid",0);
            // The stored auth value 0 or 1 goes through radioCheck, which checks the matching
            // button and sets auth_grade.
            radioCheck(intent.getIntExtra("auth", 0));
            createtime=intent.getLongExtra("createtime",System.currentTimeMillis() / 1000);
        } else{
            // Any other mode keeps the given id as it is and only proposes tomorrow as the end
            // time.
            key_id.setText(intent.getStringExtra("keyid"));
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            Date curzero2 = new Date();
            curzero2.setDate(new Date().getDate() + 1);
            endtime.setText(formatter2.format(curzero2));
        }
        keytype.setText(intent.getStringExtra("keytype"));

        // NFC keys are not lent to an account, so the borrower row and its divider are hidden.
        if(!TextUtils.isEmpty(intent.getStringExtra("keytype")) && intent.getStringExtra("keytype").equals("NFC钥匙") ){
            LinearLayout lendLayout=(LinearLayout) findViewById(R.id.lend);
            View lend_line=(View) findViewById(R.id.lend_line);
            lendLayout.setVisibility(View.GONE);
            lend_line.setVisibility(View.GONE);
        }
        System.out.println("打印一下这key_id=="+key_id.getText());
        // Only this app's own broadcasts reach it: their sender must hold the app's permission.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);

    }

    // 0/1 come from the stored auth value and also check the button; radio ids come from the group listener
    private void radioCheck(int checkid) {
        // Cases 0 and 1 check their button and then fall through to the matching radio-id case to
        // set auth_grade. Checking the button also fires the group listener, which calls this
        // method again with the button id.
        switch (checkid) {
            case 0:
                ((RadioButton) findViewById(R.id.radio01)).setChecked(true);
            case R.id.radio01:
                auth_grade = 0;
                break;
            case 1:
                ((RadioButton) findViewById(R.id.radio02)).setChecked(true);
            case R.id.radio02:
                auth_grade = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Limits the picker to the range from now to 1098 days ahead, which is about three years.
     */
    private void initDatePicker() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        String now = formatter.format(new Date());
        Date year = new Date();
        year.setDate(new Date().getDate() + 1098);
        String after3years = formatter.format(year);
        customDatePicker = new CustomDatePicker(this, new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String time) { // 回调接口，获得选中的时间
                endtime.setText(time);
            }
        }, now, after3years);
        customDatePicker.showSpecificTime(true); // 显示时和分
        customDatePicker.setIsLoop(false);
    }

    View.OnClickListener ocl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.getAuth_time_end:
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
                    String now = formatter.format(new Date());
                    customDatePicker.show(now);
                    break;
                case R.id.ok:
                    // A repeated click is dropped, and the warning toast is shown only while
                    // CommonUtils.msgflg is below 3.
                    if (CommonUtils.isFastClick(2)) {
                        if(CommonUtils.msgflg<3)
                            Toast.makeText(curact, R.string.click_fast, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Bluetooth keys need a borrower account that MobilemodeActivity.isMobileNum
                    // accepts; NFC keys skip this check.
                    if(!TextUtils.isEmpty(keytype.getText()) && keytype.getText().equals("蓝牙钥匙")
                            && !MobilemodeActivity.isMobileNum(lend_account.getText().toString())){
                        Toast.makeText(curact, R.string.lend_account, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Layout of the record: byte 0 slot, 1 the value 0x2A (42, one less than the
                    // 43 bytes), 2 type (1 NFC, 2 Bluetooth), 3 auth grade, 4 valid flag. The id
                    // is right-aligned to end at index 14, the creation time starts at 15, the end
                    // time at 19, and the remarks are right-aligned at the tail.
                    byte[] key_packet = new byte[43];
                    try {
                        // Java's UTF-16 encoder writes a 2-byte byte-order mark and then 2 bytes
                        // per BMP character, so "ab" takes 6 bytes and fills indexes 37 to 42.
                        // Text up to 20 such characters fits in the 43 bytes.
                        byte[] temp = remarks.getText().toString().trim().getBytes("UTF-16");
                        System.arraycopy(temp, 0, key_packet, 43 - temp.length, temp.length);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The fixed fields are written after the remarks, so they overwrite any remark
                    // bytes that reach this far forward.
                    key_packet[0] = (byte) keynum; // 钥匙位置
                    key_packet[1] = 0x2A; // Lenth
                    key_packet[2] = (byte) (keytype.getText().toString().equals("NFC钥匙")?0x01:0x02); // 钥匙类型
                    key_packet[3] = (byte) auth_grade; // 授权类型

                    key_packet[4] = 0x01; // 有效
                    // 写入key id
                    id_byte = ConvertUtils.hexStr2Bytes(key_id.getText().toString());
                    System.out.println("打印一下这id_byte=="+ConvertUtils.byte2HexStr(id_byte));
                    // Right-aligning keeps the id's last byte at index 14 whatever its length; an
                    // id of 10 bytes fills indexes 5 to 14.
                    System.arraycopy(id_byte, 0, key_packet, 15 - id_byte.length, id_byte.length);
                    // 写入生成时间
                    if (keymode == 1){
                        // An edit keeps the original creation time, while adds stamp the current
                        // time. doAddShareKey sends this same array as create_time, so server and
                        // record agree.
                        create_byte = ConvertUtils.long2BytesArray(createtime);
                    } else{
                        create_byte = ConvertUtils.long2BytesArray(System.currentTimeMillis() / 1000);
                    }

                    System.arraycopy(create_byte, 0, key_packet, 15, create_byte.length);
                    // 写入结束时间
                    byte[] endtime_long = ConvertUtils.long2BytesArray(DateUtil.date2TimeStampLong(
                            endtime.getText().toString(), "yyyy-MM-dd HH:mm"));
                    // The end time is parsed from the displayed text with the same pattern the
                    // picker and the defaults use.
                    System.arraycopy(endtime_long, 0, key_packet, 19, endtime_long.length);

                    loadingDialog = DialogUtil.showloading(curact);
                    // Arms the 6-second timeout; every reply, error or success broadcast path
                    // removes message 1 before it fires.
                    mHandler.sendEmptyMessageDelayed(1, 6000);
                    // Disabled until an error reply or a network error enables it again, which
                    // blocks double submission.
                    ok.setEnabled(false);
                    isenter = true;
                    if (keymode == 1) {
                        // Editing sends only the record to doModifyShareKey, because that request
                        // carries the lendid and not the id or the creation time.
                        doModifyShareKey(key_packet);
                    } else {
                        doAddShareKey(create_byte, id_byte, key_packet);
                    }
                    break;
                case R.id.tv_key_setting:
                    DialogUtil.showDialogSingleButton(curact,"蓝牙钥匙需借用者成功激活钥匙后，才可禁用",getResources().getString(R.string.i_know), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Finishes the screen on the first keystate-true broadcast after OK; exceptions are logged and
     * swallowed so a bad broadcast does not crash the screen.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                boolean keystate = intent.getBooleanExtra("keystate", false);
                System.out.println("收到广播了吗===keyset" + action + "==" + keystate);
                // Both flags are needed: keystate marks a completed write, and isenter ties it to
                // this screen's own submission.
                if (keystate && isenter) {
                    mHandler.removeMessages(1);
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    if (keymode == 1) {
                        Toast.makeText(curact, R.string.change_key_succes, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(curact, R.string.add_key_succes, Toast.LENGTH_SHORT).show();
                    }
                    KeySettingActivity.this.finish();
                }
            } catch (Exception e) {
                Log.e("aabbaa", "keyset Try--mGattUpdateReceiver");
            }
        }
    };

    /**
     * Message 1 is the timeout armed on OK: it hides the loading dialog and offers only a way back
     * out of the screen.
     */
    Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    DialogUtil.showDialogSingleButton(curact,"钥匙授权失败",getResources().getString(R.string.go_back), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            KeySettingActivity.this.finish();
                        }
                    });
                    break;
            }
        }
    };


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeouts are removed before the handler is dropped, so no dialog opens on a
        // finished activity.
        mHandler.removeMessages(1);
        loadingDialog = null;
        // The request callbacks check for null here, because a reply can arrive after the screen
        // is gone.
        mHandler = null;
        try {
            // Unregistering can throw if the receiver is not registered, so any exception here is
            // ignored.
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Listens only for BluetoothLeService.STATECHANG; the receiver reads keystate from the extras.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.STATECHANG);
        return intentFilter;
    }


    /**
     * 分享钥匙
     *
     * @param create_byte
     * @param id_byte
     * @param dk_data
     * @return
     */
    private String doAddShareKey(final byte[] create_byte, final byte[] id_byte, final byte[] dk_data) {
        // Mode 0 finishes on a server 200, and any other add mode goes on to the Bluetooth write
        // and waits for the broadcast. Any other status, or a network error, hides the loading
        // dialog and enables OK again for a retry.
        String url = app.apiaddr + "digitallend/addShareKey";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                Log.d("aabbcc", "response -> " + data);
                try {
                    JSONObject js = new JSONObject(data);
                    int code = js.getInt("status");
                    if (code == 200) {
                        if (keymode == 0) {
                            // onDestroy drops the handler when the screen goes before the reply.
                            if (mHandler != null)
                                mHandler.removeMessages(1);// 新增钥匙
                            if (loadingDialog != null)
                                loadingDialog.dismiss();

                            // 显示提示框
                            Toast.makeText(curact, R.string.add_key_succes, Toast.LENGTH_SHORT).show();
                            KeySettingActivity.this.finish();
                        } else if (keymode == 2) {
                            // The timeout stays armed here; only the success broadcast or the
                            // timeout itself ends the wait.
                            app.mBluetoothLeService.sendKeyData(2, dk_data, (byte) 0);// 写key
                        }
                    } else {
                        if (mHandler != null)
                            mHandler.removeMessages(1);
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        ok.setEnabled(true);
                        String message = js.getString("message");
                        Toast.makeText(curact, "" + message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A reply that cannot be parsed is only logged, so the loading dialog stays
                    // until the timeout fires.
                    Log.e("aabbcc", "try--addkey " + e.getMessage(), e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aabbcc", error.getMessage(), error);
                if (mHandler != null)
                    mHandler.removeMessages(1);
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                ok.setEnabled(true);
                Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("devid", app.devid + "");
                params.put("borrow_phone", lend_account.getText().toString());
                params.put("auth_value", auth_grade + "");//0：不允许管理，1：允许管理
                // Turns the same bytes placed in the record back into a number, so create_time
                // matches record bytes 15 onward.
                params.put("create_time", ConvertUtils.byteArray2long(create_byte) + "");
                params.put("end_time", DateUtil.date2TimeStampLong(endtime.getText().toString(), "yyyy-MM-dd HH:mm") + "");
                params.put("key_type", keytype.getText().toString().equals("NFC钥匙")?"1":"2");//1:NFC钥匙，2：蓝牙钥匙
                // Sent as hex without a prefix, so the default slot 0x20 goes as "20".
                params.put("key_position", Integer.toHexString(keynum));// 钥匙位置
                // Same id bytes as the record, so the server sees the id after any leading-zero
                // padding done in onCreate.
                params.put("key_id", ConvertUtils.byte2HexStr2(id_byte));
                params.put("remark", remarks.getText().toString().trim());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String timestamp = System.currentTimeMillis() / 1000 + "";
                // The nonce joins the current milliseconds with a random non-negative int, so two
                // quick requests still get different values.
                String noncestr = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                // The signature is built over the string form of a freshly built parameter map,
                // with the token, the timestamp and the nonce without its prefix. Because of this,
                // the parameters must not change between the body being built and the headers
                // being built.
                String signature = CtrApp.getmySignature(getParams().toString(), app.token, timestamp, noncestr);
                headers.put("token", app.token);
                headers.put("timestamp", timestamp);
                // The header gets a fixed prefix that is not part of the signed nonce.
                headers.put("nonce", "aod12346" + noncestr);
                headers.put("signature", signature);
                return headers;
            }
        };
        app.getRequestQueue().add(request);
        return "123";
    }

    /**
     * 修改分享钥匙
     *
     * @param dk_data
     * @return
     */
    private String doModifyShareKey(final byte[] dk_data) {
        // A server 200 leads straight to the Bluetooth write, and completion is then signalled
        // only by the success broadcast or by the timeout.
        String url = app.apiaddr + "digitallend/modifyShareKey";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String data) {
                Log.d("aabbcc", "response -> " + data);
                try {
                    JSONObject js = new JSONObject(data);
                    int code = js.getInt("status");
                    if (code == 200) {
                        app.mBluetoothLeService.sendKeyData(2, dk_data, (byte) 0);// 写key
                    } else {
                        if (mHandler != null)
                            mHandler.removeMessages(1);
                        if (loadingDialog != null)
                            loadingDialog.dismiss();
                        ok.setEnabled(true);
                        String message = js.getString("message");
                        Toast.makeText(curact, "" + message, Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    Log.e("aabbcc", "try--addkey " + e.getMessage(), e);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("aabbcc", error.getMessage(), error);
                if (mHandler != null)
                    mHandler.removeMessages(1);
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                ok.setEnabled(true);
                Toast.makeText(curact, R.string.netword_error, Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Only the editable fields and the lend id are sent; the account, type, slot and
                // id are not part of an edit.
                params.put("lendid", lendid + "");
                params.put("auth_value", auth_grade + "");//0：不允许管理，1：允许管理
                params.put("end_time", DateUtil.date2TimeStampLong(endtime.getText().toString(), "yyyy-MM-dd HH:mm") + "");
                params.put("remark", remarks.getText().toString().trim());

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                //创建nonce　timestamp signature
                String timestamp = System.currentTimeMillis() / 1000 + "";
                String noncestr = "" + System.currentTimeMillis() + ThreadLocalRandom.current().nextInt(0, Integer.MAX_VALUE);
                // Signed the same way as in doAddShareKey, over this method's own smaller
                // parameter map.
                String signature = CtrApp.getmySignature(getParams().toString(), app.token, timestamp, noncestr);
                headers.put("token", app.token);
                headers.put("timestamp", timestamp);
                headers.put("nonce", "aod12346" + noncestr);
                headers.put("signature", signature);
                return headers;
            }
        };
        app.getRequestQueue().add(request);
        return "123";
    }

}
