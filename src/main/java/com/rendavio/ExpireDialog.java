package com.rendavio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

// 登录过期/被挤下线提示：确定后退出登录，回到登录页
public class ExpireDialog extends Activity {
	private CtrApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_public);
		app = (CtrApp) getApplication();
		setFinishOnTouchOutside(false);
		TextView popup_message01 = (TextView) findViewById(R.id.popup_message01);
		if (app.expiremsg != null && !app.expiremsg.equals("")) {
			popup_message01.setText(app.expiremsg);
		} else {
			popup_message01.setText("登录已过期或账号已在其他设备登录，请重新登录");
		}
		findViewById(R.id.popup_cancel).setVisibility(View.GONE);
		findViewById(R.id.popup_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restartApplication();
				finish();
			}
		});
	}

	// Same logout as MineFragment.restartApplication (private there, so it cannot be called).
	private void restartApplication() {
		SharedPreferences.Editor editor = getSharedPreferences("login", MODE_PRIVATE).edit();
		editor.putString("token", "");
		editor.commit();
		app.token = null;
		if (app.mSocketClient != null)
			app.mSocketClient.close();
		if (app.mBluetoothLeService != null && app.mBluetoothLeService.state.isbleconnected()) {
			app.mBluetoothLeService.disconnect();
			app.mBluetoothLeService.setSecretflg(0);
			app.mBluetoothLeService.ble_close();
		}
		Intent intent = new Intent(app, MobilemodeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		Intent intentt = new Intent("com.cxx.3300kt.LOCAL_BROADCAST");
		intentt.putExtra("closeAll", 1);
		app.sendBroadcast(intentt);
	}
}
