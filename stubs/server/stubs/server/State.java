package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the app's server (the real one cannot be had): everything it keeps, in
 * memory. Devices, brands, PEPS names, the app and firmware versions come from seed.json in this
 * folder; accounts, cars (a device bound to an account), share keys, SMS codes and tokens are made
 * by the calls. Tests read and set the public fields directly (lock on this object while a run goes).
 */
public class State {
	public static class Account {
		public String phone, passwd, token = "";
		public boolean testAuth;
		public int role = 1; // 1 normal, 0 test car (useForTest)
		public int devid; // current car, 0 none
		public int testDevid; // the test car while role 0
	}

	public static class Device {
		public int devid;
		public String sn, bleMac, bleKey, fw;
		public long serviceTime; // epoch seconds, 0 = no service term
		public String owner; // phone, null = not bound
		public String carno = "", vin = "";
		public int logoId;
	}

	public static class Lend {
		public int lendid, devid, keyType, authValue, position, activate; // position 0 or 32..37
		public String phone = "", keyId, remark;
		public long createTime, endTime;
	}

	static final long CODE_LIFE_MS = 5 * 60 * 1000;
	private static final SecureRandom RND = new SecureRandom();

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<Integer, Device> devices = new LinkedHashMap<>();
	public final Map<Integer, Lend> lends = new LinkedHashMap<>();
	public final Map<String, String> tokens = new HashMap<>(); // live token -> phone
	public final Map<String, String> oldTokens = new HashMap<>(); // replaced token -> phone
	public final List<String> testPhones = new ArrayList<>(); // accounts registered with these get test auth
	final Map<String, String[]> codes = new HashMap<>(); // phone -> {code, type, expiry ms}
	public JSONArray brands, pepsNames;
	public String appVersion;
	public JSONObject firmware;
	int nextLendid = 1;

	static File dir() {
		String[] tries = { System.getProperty("stubs.server.dir"), "stubs/server/stubs/server" };
		for (String t : tries)
			if (t != null && new File(t, "seed.json").isFile())
				return new File(t);
		throw new IllegalStateException("seed.json not found; set -Dstubs.server.dir");
	}

	static State load() throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(dir(), "seed.json").toPath()),
				StandardCharsets.UTF_8));
		State s = new State();
		long now = System.currentTimeMillis() / 1000;
		JSONArray devs = seed.getJSONArray("devices");
		for (int i = 0; i < devs.length(); i++) {
			JSONObject o = devs.getJSONObject(i);
			Device d = new Device();
			d.devid = i + 1;
			d.sn = o.getString("sn");
			d.bleMac = o.getString("ble_mac");
			d.bleKey = o.getString("ble_key");
			d.fw = o.getString("fw");
			d.serviceTime = o.has("service_days") ? now + o.getLong("service_days") * 86400 : 0;
			s.devices.put(d.devid, d);
		}
		JSONArray tp = seed.getJSONArray("test_auth_phones");
		for (int i = 0; i < tp.length(); i++)
			s.testPhones.add(tp.getString(i));
		s.brands = seed.getJSONArray("brands");
		s.pepsNames = seed.getJSONArray("peps_names");
		s.appVersion = seed.getString("app_version");
		s.firmware = seed.getJSONObject("firmware");
		return s;
	}

	/** The code last sent to this phone (null if none). */
	public synchronized String lastCode(String phone) {
		String[] c = codes.get(phone);
		return c == null ? null : c[0];
	}

	String newCode(String phone, String type) {
		String code = String.format("%06d", RND.nextInt(1000000));
		codes.put(phone, new String[] { code, type, "" + (System.currentTimeMillis() + CODE_LIFE_MS) });
		System.out.println("[server] SMS code for " + phone + " (type " + type + "): " + code);
		return code;
	}

	/** Whether code is the live one sent to phone for type; a good code is used up. */
	boolean useCode(String phone, String type, String code) {
		String[] c = codes.get(phone);
		if (c == null || !c[0].equals(code) || !c[1].equals(type) || Long.parseLong(c[2]) < System.currentTimeMillis())
			return false;
		codes.remove(phone);
		return true;
	}

	/** A new token for the account; the old one is kept as replaced. Returns the old one or null. */
	String newToken(Account a) {
		String old = a.token.isEmpty() ? null : a.token;
		if (old != null) {
			tokens.remove(old);
			oldTokens.put(old, a.phone);
		}
		byte[] b = new byte[16];
		RND.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		a.token = sb.toString();
		tokens.put(a.token, a.phone);
		return old;
	}

	/** The device by its sn or by its BLE id in the app's decimal form; null if none. */
	public Device device(String snOrId) {
		for (Device d : devices.values())
			if (d.sn.equalsIgnoreCase(snOrId) || String.valueOf(Long.parseLong(d.bleMac, 16)).equals(snOrId))
				return d;
		return null;
	}
}
