package com.rendavio;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.cyvevio.BleAutoService;
import com.utils.ConvertUtils;
import com.utils.MD5Utils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

import java.net.URI;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The application: the session, the selected car, the shared Volley queue, the websocket push
 * channel and the bound BLE service. The session and the gesture lock are restored at start.
 */
public class CtrApp extends Application {
	public static boolean Lockedflg;
	public static boolean isLocked;
	public static boolean autolock;
	public static float litLevel = -1;
	public static float bigLevel = -1;
	public static String gesturePass = "";
	public static String devName;

	public String apiaddr;
	public String h5url;
	public String token;
	public String clientmobile;
	public int devid;
	public String sn = "";
	public long service_time;
	public String bt_key = "";
	public String ble_mac = "";
	public String ble_addr = "";
	public String carno = "";
	public String key_id = "0";
	public int lendid;
	public int user_role = 1;
	public boolean test_auth;
	public boolean isclickable;
	public JSONObject web_carstatus;
	public JSONObject web_carset;
	public String expiremsg;
	public String ota_version;
	public int networkavailable = 1;
	public BluetoothLeService mBluetoothLeService;
	public WebSocketClient mSocketClient;
	private RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		apiaddr = getString(R.string.apiaddr);
		h5url = getString(R.string.h5url);
		SharedPreferences login = getSharedPreferences("login", MODE_PRIVATE);
		token = login.getString("token", null);
		clientmobile = login.getString("username", "");
		carno = login.getString("carno", "");
		devid = login.getInt("devid", 0);
		sn = login.getString("sn", "");
		ble_mac = login.getString("ble_mac", "");
		bt_key = login.getString("bt_key", "");
		key_id = login.getString("key_id", "0");
		lendid = login.getInt("lendid", 0);
		user_role = login.getInt("user_role", 1);
		service_time = login.getLong("service_time", 0);
		ble_addr = login.getString(sn, "");
		Lockedflg = login.getBoolean("open_gesture", false);
		gesturePass = login.getString("gesture", "");
		startService(new Intent(this, BleAutoService.class));
	}

	public void saveuserinfo() {
		getSharedPreferences("login", MODE_PRIVATE).edit()
				.putString("token", token)
				.putString("carno", carno)
				.putInt("devid", devid)
				.putString("sn", sn)
				.putString("ble_mac", ble_mac)
				.putString("bt_key", bt_key)
				.putString("key_id", key_id)
				.putInt("lendid", lendid)
				.putInt("user_role", user_role)
				.putLong("service_time", service_time)
				.commit();
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null)
			requestQueue = Volley.newRequestQueue(this);
		return requestQueue;
	}

	/** Lower-case hex MD5 of params, token ("" when null), timestamp and nonce. */
	public static String getmySignature(String params, String token, String timestamp, String nonce) {
		return MD5Utils.stringToMD5(params + (token == null ? "" : token) + timestamp + nonce).toLowerCase();
	}

	/** What the "login" preferences keep of the password: PBKDF2 (HMAC-SHA1, 10000 rounds) salted with the phone, in hex. */
	public static String passwdHash(String phone, String passwd) {
		try {
			PBEKeySpec spec = new PBEKeySpec(passwd.toCharArray(), ("rendavio:" + phone).getBytes("UTF-8"), 10000, 256);
			return ConvertUtils.byte2HexStr2(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void setBluetoothLeService(BluetoothLeService service) {
		mBluetoothLeService = service;
	}

	public BluetoothLeService getBluetoothLeService() {
		return mBluetoothLeService;
	}

	/** Connects the push channel unless a client is already there; a pushed text goes on as a local broadcast. */
	public synchronized void initwebsocket() {
		if (mSocketClient != null)
			return;
		mSocketClient = new WebSocketClient(URI.create(getString(R.string.wssaddr))) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				wss_sendmsg(token);
			}

			@Override
			public void onMessage(String message) {
				Intent intent = new Intent("com.cxx.3300kt.LOCAL_BROADCAST");
				intent.putExtra("hello", message);
				LocalBroadcastManager.getInstance(CtrApp.this).sendBroadcast(intent);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				synchronized (CtrApp.this) {
					if (mSocketClient == this)
						mSocketClient = null;
				}
			}

			@Override
			public void onError(Exception ex) {
				Log.e("CtrApp", "websocket: " + ex);
			}
		};
		mSocketClient.connect();
	}

	public synchronized void wss_sendmsg(String token) {
		if (token != null && mSocketClient != null && mSocketClient.isOpen())
			mSocketClient.send(token);
	}
}
