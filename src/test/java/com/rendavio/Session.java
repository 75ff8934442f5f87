/*
 * Builds each test's starting point: a reset app process and server, a phone with BLE enabled, and
 * a user registered and logged in through the server's HTTP API. loggedIn then copies the login
 * answer into CtrApp's fields and the "login" preferences the way the login screen does, so
 * screens launched afterwards find a session without going through the UI. post is the shared HTTP
 * helper, and everything here needs AppServer running, which fresh ensures.
 */
package com.rendavio;

import static com.rendavio.Ui.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.utils.AESUitls;
import com.utils.ConvertUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import stubs.car.KeyBox;
import stubs.server.AppServer;
import stubs.server.State;

/** Test setup shared by the job tests: a fresh app process, the server's state, a phone with Bluetooth, a logged-in user. */
public final class Session {
	public static final String PASSWORD = "pass1234";
	/** How long a BLE step (scan, link, answer) may take in real time. */
	public static final long LINK_MS = 20000;

	private Session() {
	}

	/** Each test is a new app process against a fresh server. */
	public static void fresh() {
		// freshProcess clears the static state an earlier test left in this JVM; reset then
		// empties the server's state, so phone numbers can be registered again.
		Ui.freshProcess();
		AppServer.start();
		AppServer.reset();
	}

	/** The phone: BLE supported, Bluetooth on, location allowed; the host hands MycarFragment its service binder. */
	public static void bluetoothPhone() {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		// The service runs in-process, and its binder is registered so that any bindService call
		// for BluetoothLeService connects to this instance.
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				service.onBind(new Intent(app(), BluetoothLeService.class)));
	}

	/** The stand-in for the server's device devid (1-based), with that device's id and key. */
	public static KeyBox box(int devid) {
		// devices is keyed by devid; a devid it does not hold gives null and a
		// NullPointerException.
		State.Device d = AppServer.state().devices.get(devid);
		return new KeyBox(d.bleMac, d.bleKey);
	}

	/** The main screen, once its car tab has linked to the box. */
	public static MainActivity linkedMain(KeyBox box) {
		MainActivity main = Ui.launch(MainActivity.class);
		// Waits up to LINK_MS of real time for the box to report authentication, and fails the
		// test otherwise.
		assertTrue(box.await(box::isAuthenticated, LINK_MS));
		return main;
	}

	/** Registers through the server's HTTP API; returns the token of a login. */
	public static String register(String phone) throws Exception {
		String pw = AESUitls.getInstance().encryptData(PASSWORD);
		// Type 0 requests a code; AppServer.lastCode reads back the code sent to that phone, so
		// registering needs no message to be delivered.
		post("aodkey/verifycode", null, "phone", phone, "type", "0");
		post("user/register", null, "phone", phone, "passwd", pw, "code", AppServer.lastCode(phone));
		return post("user/login", null, "phone", phone, "passwd", pw).getJSONObject("data").getString("token");
	}

	/** Registers and logs in, binds the device (0: none) and logs in again; keeps the session as the login screen does. */
	public static void loggedIn(String phone, int devid) throws Exception {
		String token = register(phone);
		String pw = AESUitls.getInstance().encryptData(PASSWORD);
		// Binding uses the device's sn plus a car number and VIN built from devid: devid 1 gives
		// car number 京A12341 and VIN LSVAB1234561.
		if (devid != 0)
			post("digitaldevice/saveInfo", token, "sn", AppServer.state().devices.get(devid).sn, "number", "京A1234" + devid,
					"vin", "LSVAB123456" + devid, "logo_id", "1");
		// The second login is what carries DevInfo and carInfo for the bound device; with no
		// device dev is null, and only the token and mobile are set.
		JSONObject d = post("user/login", null, "phone", phone, "passwd", pw).getJSONObject("data");
		JSONObject dev = d.optJSONObject("DevInfo");
		if (dev != null) {
			app().carno = d.getJSONObject("carInfo").getString("carno");
			app().devid = dev.getInt("devid");
			app().sn = dev.getString("sn");
			app().service_time = dev.getLong("service_time");
			app().bt_key = dev.getString("ble_key");
			// The hex id gets two zero bytes in front, is read as a number, and is kept as its
			// decimal string.
			app().ble_mac = String.valueOf(ConvertUtils.byteArray2long(ConvertUtils.hexStr2Bytes("0000" + dev.getString("ble_mac"))));
		}
		app().token = d.getString("token");
		app().clientmobile = d.getString("mobile");
		// The preferences keep the phone and passwdHash's result, not the plain password.
		app().getSharedPreferences("login", 0).edit().putString("username", phone).putString("passwd", CtrApp.passwdHash(phone, PASSWORD)).commit();
		app().saveuserinfo();
	}

	/** A call to the server's API as another device makes it; fails the test unless the status is 200. */
	public static JSONObject post(String api, String token, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		// kv alternates key and value; values are URL-encoded and keys are not, and an odd count
		// throws on the last key.
		for (int i = 0; i < kv.length; i += 2)
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL(app().apiaddr + api).openConnection();
		// setDoOutput makes the connection send a body, so the request goes as a POST.
		c.setDoOutput(true);
		if (token != null)
			c.setRequestProperty("token", token);
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// HttpURLConnection throws on error statuses here, so only bodies of successful HTTP
		// answers reach the JSON parse.
		try (InputStream in = c.getInputStream()) {
			for (int b; (b = in.read()) >= 0; )
				bo.write(b);
		}
		JSONObject r = new JSONObject(bo.toString("UTF-8"));
		// The failure message is the whole answer, so a failed call shows what the server replied.
		assertEquals(r.toString(), 200, r.getInt("status"));
		return r;
	}
}
