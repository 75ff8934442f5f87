/*
 * Waits for an NFC card id delivered by broadcast and, depending on the reported state, shows one
 * of three dialogs from tipsdialog: place a card, card already recorded, or offer to add it. The
 * receiver is registered in onResume and removed in onPause. It compares each incoming id, padded
 * or cut to 10 bytes, with uid_now and reacts only to a new id with a state below 3. Confirming
 * the add sends the hex id, the key number from the launching intent and mode 2 to
 * KeySettingActivity.
 */
package com.rendavio;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.utils.ConvertUtils;

import java.util.Arrays;

public class NfcActivity extends BaseAct {
    Dialog dialog;
    /**
     * Id of the last card shown; always exactly 10 bytes, so Arrays.equals against a 10-byte copy
     * compares like with like.
     */
    private byte[] uid_now = new byte[10];
    private int keynum;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        intent = getIntent();
        // Key number forwarded to KeySettingActivity, 32 when the launching intent carries no
        // "num" extra.
        keynum=intent.getIntExtra("num",32);
        Button back = (Button) findViewById(R.id.time_backbtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        tipsdialog(0);
    }
    /**
     * Any state other than 0, 1 or 2 shows the layout unchanged, with no listeners attached. The
     * old dialog is not dismissed here, so the receiver dismisses it before calling this.
     */
    private void tipsdialog(int state) {//NFC卡片添加提示，0--提示放置卡片，1--该卡片已存在，2--用户是否要添加该卡片
        if (dialog != null)
            dialog = null;
        dialog = new Dialog(NfcActivity.this, R.style.Dialog);
        final View view;
        view = View.inflate(this, R.layout.nfc_dialog, null);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog is shown before the content view and size are applied to its window.
        dialog.show();
        dialogWindow.setContentView(view);

        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        p.width = WindowManager.LayoutParams.WRAP_CONTENT;
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Assigning flags replaces every existing window flag with dim-behind alone; dimAmount 0.5
        // darkens the screen by half.
        p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.5f;
        dialogWindow.setAttributes(p);
        //获取dialog布局中的控件

        TextView title = (TextView) view.findViewById(R.id.title);
        ImageView nfc_img=(ImageView)view.findViewById(R.id.image);
        TextView tips = (TextView) view.findViewById(R.id.tips);
        Button ok = (Button) view.findViewById(R.id.popup_ok);
        Button cancel = (Button) view.findViewById(R.id.popup_cancel);
        switch (state) {
            case 0:
                title.setText("请放置卡片");
                tips.setVisibility(View.GONE);
                ok.setVisibility(View.GONE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
                break;
            // Only the confirm button stays, and it just closes the dialog and this screen.
            case 1:
                nfc_img.setVisibility(View.GONE);
                tips.setText("已有授权记录，请在授权记录中修改");
                cancel.setVisibility(View.GONE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
                break;
            case 2:
                nfc_img.setVisibility(View.GONE);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // Confirm forwards the card to KeySettingActivity and closes this screen; cancel
                // closes without adding.
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(NfcActivity.this, KeySettingActivity.class);
                        intent.putExtra("mode", 2);
                        intent.putExtra("keytype", "NFC钥匙");
                        // The hex string covers all 10 bytes of uid_now, padding included.
                        intent.putExtra("keyid", ConvertUtils.byte2HexStr2(uid_now));
                        intent.putExtra("num", keynum);
                        startActivity(intent);
                        dialog.dismiss();
                        finish();

                    }
                });
                break;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume, as onPause unregisters it. Only this app's own broadcasts
        // reach it: their sender must hold the app's permission.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), BluetoothLeService.STATECHANG_PERMISSION, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The exception is swallowed so a pause without a matching registration does not crash.
        try{
            unregisterReceiver(mGattUpdateReceiver);
        }catch (Exception e){

        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                // A missing "nfcstate" defaults to 3, which fails the below-3 test, so such
                // broadcasts never change the dialog.
                int  uidstate = intent.getIntExtra("nfcstate",3);
                final byte[] uid = intent.getByteArrayExtra("uid");
                System.out.println("收到广播了吗===NfcAdd"+action+"=="+uidstate+uid);
                if(uid==null){
                    return;
                }
                // Reacts only to a state below 3 with an id different from the last one. Example:
                // a 7-byte id is padded with three zero bytes; reading the same card again gives
                // an equal array and is ignored. An id longer than 10 bytes is compared on its
                // first 10 only.
                if(uidstate<3&&(uid_now==null||!Arrays.equals(Arrays.copyOf(uid, 10), uid_now))){
                    dialog.dismiss();

                    System.out.println("打印一下uid最后一位: "+uid[uid.length-1]+"  uid_now最后一位: "+uid_now[uid_now.length-1]);

                    // A shorter id is zero-padded, not filled up with the last card's bytes.
                    uid_now = Arrays.copyOf(uid, 10);
                    tipsdialog(uidstate);
                }
            }catch (Exception e){
                Log.e("TAG", "nfc  Try--mGattUpdateReceiver");
            }

        }
    };
    /**
     * Only the STATECHANG action is let through; the permission added at registration further
     * limits who can send it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.STATECHANG);
        return intentFilter;
    }


}
