package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's server (the real one cannot be had): a small working server on loopback,
 * keeping everything in memory (see State; devices, brands, versions from seed.json). Run it alone
 * with main, or in-process with start()/stop()/reset() from tests.
 *
 * HTTP on 127.0.0.1:18080: API under /api/ (apiaddr = http://127.0.0.1:18080/api/), H5 pages under
 * /h5/ (h5url = http://127.0.0.1:18080/h5/: privacy_aodsmart.html, agreement_aodsmart.html,
 * download_aodsmart.html, recharge_aodsmart.html?token=&devid=, res/AOD_Smart.pdf), firmware files
 * under /files/. Push channel: PushServer, ws://127.0.0.1:18081/.
 *
 * Every answer is {"status", "message", "data"}; 200 = done, 400 = refused (message says why),
 * 401 = unknown or replaced `token` header. Params come from the query and the form body; the
 * timestamp/nonce/signature headers are not checked. Shapes follow each reader in the app:
 *   aodkey/verifycode        phone, type (0 register, 2 reset) -> code kept 5 min, printed
 *   user/register            phone, passwd (AES text), code
 *   user/resetpasswd         phone, passwd, code
 *   user/login               phone, passwd -> {token, mobile, carInfo{carno}, DevInfo, BorrowInfo{lendid, key_id_dec}}
 * after login (token header):
 *   aodsmart/appSyncUserInfo -> {token, user_role, user_auth{"1"}, carInfo{carno, DevInfo, BorrowInfo}}
 *   aodsmart/carList         activated=1 only activated -> {total, list[{devid, carno, car_role, activate, service_time|lend_time, lendid}]}
 *   aodsmart/appDefalultCarSelect devid -> {carinfo{carno}, DevInfo, BorrowInfo}; role back to 1 (the test
 *                            car's devid while on it: back to the account's own car, data null when it has none)
 *   aodsmart/carInfoDetail   devid -> {carinfo{carno, vin, logo_id, brand_chn}, devinfo{devid, sn, ble_mac}, lendinfo (borrower)}
 *   aodsmart/carDel          devid (owner): unbinds the device, drops its share keys
 *   aodsmart/useForTest      sn (test auth) -> {carinfo{carno, devinfo{devid, sn, ble_key, ble_mac}}}; role 0,
 *                            the test car is current until a car is selected; the own car is kept
 *   aodsmart/userRoleChange  user_auth -> 400 without test auth
 *   aodsmart/getConfigName   -> {chinese[PEPS feature names]}
 *   car/carBrandList         keyword -> {total, list[{logo_id, brand_chn}]}
 *   digitaldevice/saveInfo   sn (sn or decimal BLE id), number, vin, logo_id: binds a free device, or edits one's own
 *   digitaldevice/getLastVersion version (hex) -> {filename, version, download_url}, 400 when not older
 *   version/check            client=aodsmart, version -> {ver}
 *   digitallend/getShareKeyList devid (owner) -> {total, list[lendinfo]}
 *   digitallend/addShareKey  devid, borrow_phone, auth_value, create_time, end_time, key_type (1 NFC: active at
 *                            once in hex slot key_position; 2 Bluetooth: waits for the borrower), key_id (hex), remark
 *   digitallend/modifyShareKey lendid, auth_value, end_time, remark
 *   digitallend/delShareKey  lendid
 *   digitallend/getShareBleKey lendid, seed (hex) -> {sign, ble_key} (borrower)
 *   digitallend/activateShareBleKey lendid -> {devid}; the key takes the first free slot 32..37
 * lendinfo = {lendid, key_type, key_id (hex), key_id_dec, key_position_dec, auth{auth_value, name}, create_time,
 * end_time (s), activate, remark, mobile}; DevInfo = {devid, sn, service_time (s), expired_days, ble_key, ble_mac}.
 *
 * getShareBleKey contract: record = the 42-byte share key VehicleManageActivity.getSharingKey builds from
 * the lendinfo this server gives: remark.trim() in UTF-16 (with BOM) right-aligned to end at byte 41, then
 * [0]=42, [1]=key_type, [2]=auth_value, [3]=1, hexStr2Bytes(Long.toHexString(key_id_dec)) right-aligned to
 * end at byte 13, create_time 4 bytes BE at 14, end_time 4 bytes BE at 18.
 * sign = hex of AES-128/ECB/NoPadding under hexStr2Bytes(device ble_key) of MD5(seed bytes ‖ record),
 * 16 bytes. The app sends record ‖ sign (58 bytes) to the box, which checks it the same way.
 *
 * Payment is a billing service, not rebuilt: the recharge page's stand-in always shows "unpaid";
 * nothing here extends a device's service_time (only a test may set it).
 */
public class AppServer {
	public static final int HTTP_PORT = 18080;
	public static final String BASE = "http://127.0.0.1:" + HTTP_PORT;

	private static HttpServer http;
	private static PushServer push;
	private static State state;

	static class Fail extends Exception {
		final int status;

		Fail(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	/** Starts both servers with a fresh state; does nothing when already running. */
	public static synchronized void start() {
		if (http != null)
			return;
		try {
			state = State.load();
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
			http.createContext("/", AppServer::handle);
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			http.start();
			push = new PushServer();
			push.startAndWait();
		} catch (Exception e) {
			stop();
			throw new RuntimeException(e);
		}
	}

	public static synchronized void stop() {
		if (http != null)
			http.stop(0);
		http = null;
		try {
			if (push != null)
				push.stop(500);
		} catch (InterruptedException ignored) {
		}
		push = null;
	}

	/** Back to the seeded state (no accounts, no cars, no share keys). */
	public static synchronized void reset() {
		try {
			state = State.load();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized State state() {
		return state;
	}

	/** The last SMS code sent to a phone. */
	public static String lastCode(String phone) {
		return state().lastCode(phone);
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("[server] API " + BASE + "/api/, H5 " + BASE + "/h5/, push ws://127.0.0.1:" + PushServer.PORT + "/");
		Thread.currentThread().join();
	}

	static boolean isLive(String token) {
		State s = state();
		synchronized (s) {
			return s.tokens.containsKey(token);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			if (path.startsWith("/api/")) {
				body = api(path.substring(5), params(ex), ex.getRequestHeaders().getFirst("token")).toString()
						.getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/files/")) {
				type = "application/octet-stream";
				body = firmware(path.substring(7));
			} else if (path.startsWith("/h5/") && !path.contains("..")) {
				String name = path.substring(4);
				type = name.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8";
				body = Files.readAllBytes(new File(State.dir(), "h5/" + name).toPath());
				if (name.equals("recharge_aodsmart.html"))
					body = recharge(new String(body, StandardCharsets.UTF_8), params(ex)).getBytes(StandardCharsets.UTF_8);
			} else {
				throw new IOException("not found");
			}
		} catch (Exception e) {
			if (path.startsWith("/api/"))
				e.printStackTrace();
			code = 404;
			type = "text/plain; charset=utf-8";
			body = ("not found: " + path).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> m = new HashMap<>();
		String q = ex.getRequestURI().getRawQuery();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0; )
			bo.write(buf, 0, n);
		String all = (q == null ? "" : q) + "&" + bo.toString("UTF-8");
		for (String kv : all.split("&")) {
			if (kv.isEmpty())
				continue;
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	static JSONObject api(String p, Map<String, String> q, String token) throws Exception {
		State s = state();
		synchronized (s) {
			try {
				return ok(call(s, p, q, token));
			} catch (Fail f) {
				return new JSONObject().put("status", f.status).put("message", f.getMessage()).put("data", JSONObject.NULL);
			} catch (NumberFormatException e) {
				return new JSONObject().put("status", 400).put("message", "参数错误").put("data", JSONObject.NULL);
			}
		}
	}

	private static Object call(State s, String p, Map<String, String> q, String token) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		String phone = q.get("phone");
		State.Account a = phone == null ? null : s.accounts.get(phone);
		switch (p) {
		case "aodkey/verifycode":
			if (phone == null || !phone.matches("1\\d{10}"))
				throw new Fail(400, "手机号格式不正确");
			if ("0".equals(q.get("type")) == (a != null))
				throw new Fail(400, a != null ? "该手机号已注册" : "该手机号未注册");
			s.newCode(phone, q.get("type"));
			return null;
		case "user/register":
			if (a != null)
				throw new Fail(400, "该手机号已注册");
			if (!s.useCode(phone, "0", q.get("code")))
				throw new Fail(400, "验证码错误或已过期");
			a = new State.Account();
			a.phone = phone;
			a.passwd = need(q, "passwd");
			a.testAuth = s.testPhones.contains(phone);
			s.accounts.put(phone, a);
			return null;
		case "user/resetpasswd":
			if (a == null)
				throw new Fail(400, "该手机号未注册");
			if (!s.useCode(phone, "2", q.get("code")))
				throw new Fail(400, "验证码错误或已过期");
			a.passwd = need(q, "passwd");
			return null;
		case "user/login": {
			if (a == null)
				throw new Fail(400, "该手机号未注册");
			if (!a.passwd.equals(q.get("passwd")))
				throw new Fail(400, "密码错误");
			String old = s.newToken(a);
			if (old != null && push != null)
				push.kick(old);
			JSONObject d = new JSONObject().put("token", a.token).put("mobile", a.phone);
			State.Device c = car(s, a);
			if (c != null) {
				d.put("carInfo", new JSONObject().put("carno", carno(c))).put("DevInfo", devInfo(c));
				State.Lend l = lendOf(s, a.phone, c.devid, true);
				if (l != null && a.role == 1)
					d.put("BorrowInfo", borrowInfo(l));
			}
			return d;
		}
		}

		// Every other call needs the session's live token.
		String ph = token == null ? null : s.tokens.get(token);
		if (ph == null)
			throw new Fail(401, token != null && s.oldTokens.containsKey(token) ? "您的账号已在其他设备登录，请重新登录" : "登录已失效，请重新登录");
		a = s.accounts.get(ph);
		State.Device d;
		State.Lend l;
		switch (p) {
		case "aodsmart/appSyncUserInfo": {
			JSONObject r = new JSONObject().put("token", a.token).put("user_role", a.role)
					.put("user_auth", a.testAuth ? new JSONObject().put("1", "测试用车") : new JSONObject());
			d = car(s, a);
			if (d != null) {
				JSONObject ci = new JSONObject().put("carno", carno(d)).put("DevInfo", devInfo(d));
				l = lendOf(s, a.phone, d.devid, true);
				if (l != null && a.role == 1)
					ci.put("BorrowInfo", borrowInfo(l));
				r.put("carInfo", ci);
			}
			return r;
		}
		case "aodsmart/carList": {
			boolean onlyActive = "1".equals(q.get("activated"));
			JSONArray list = new JSONArray();
			for (State.Device x : s.devices.values())
				if (a.phone.equals(x.owner))
					list.put(new JSONObject().put("devid", x.devid).put("carno", carno(x)).put("car_role", 1)
							.put("activate", 1).put("service_time", x.serviceTime == 0 ? "无期限" : date(x.serviceTime)));
			for (State.Lend x : s.lends.values())
				if (x.phone.equals(a.phone) && x.keyType == 2 && x.endTime > now && (!onlyActive || x.activate == 1))
					list.put(new JSONObject().put("devid", x.devid).put("carno", carno(s.devices.get(x.devid)))
							.put("car_role", 0).put("activate", x.activate).put("lend_time", date(x.endTime))
							.put("lendid", x.lendid));
			return new JSONObject().put("total", list.length()).put("list", list);
		}
		case "aodsmart/appDefalultCarSelect": {
			int want = num(q, "devid");
			if (a.role == 0 && want == a.testDevid) { // leaving the test car selects the own car again
				a.role = 1;
				if (car(s, a) == null)
					return null;
				want = a.devid;
			}
			d = s.devices.get(want);
			l = d == null ? null : lendOf(s, a.phone, d.devid, true);
			if (d == null || !(a.phone.equals(d.owner) || l != null))
				throw new Fail(400, "无权选择该车辆");
			a.devid = d.devid;
			a.role = 1;
			JSONObject r = new JSONObject().put("carinfo", new JSONObject().put("carno", carno(d))).put("DevInfo", devInfo(d));
			if (l != null && !a.phone.equals(d.owner))
				r.put("BorrowInfo", borrowInfo(l));
			return r;
		}
		case "aodsmart/carInfoDetail": {
			d = s.devices.get(num(q, "devid"));
			l = d == null ? null : lendOf(s, a.phone, d.devid, false);
			if (d == null || !(a.phone.equals(d.owner) || l != null))
				throw new Fail(400, "车辆不存在");
			String brand = "null";
			for (int i = 0; i < s.brands.length(); i++)
				if (s.brands.getJSONObject(i).getInt("logo_id") == d.logoId)
					brand = s.brands.getJSONObject(i).getString("brand_chn");
			JSONObject r = new JSONObject()
					.put("carinfo", new JSONObject().put("carno", carno(d)).put("vin", d.vin).put("logo_id", d.logoId)
							.put("brand_chn", brand))
					.put("devinfo", new JSONObject().put("devid", d.devid).put("sn", d.sn).put("ble_mac", d.bleMac));
			if (l != null)
				r.put("lendinfo", lendInfo(l));
			return r;
		}
		case "aodsmart/carDel":
			d = owned(s, a, num(q, "devid"));
			d.owner = null;
			d.carno = d.vin = "";
			d.logoId = 0;
			final int gone = d.devid;
			s.lends.values().removeIf(x -> x.devid == gone);
			if (a.devid == d.devid)
				a.devid = 0;
			return null;
		case "aodsmart/useForTest":
			if (!a.testAuth)
				throw new Fail(400, "您没有测试用车权限");
			d = s.device(need(q, "sn"));
			if (d == null)
				throw new Fail(400, "设备不存在");
			a.role = 0;
			a.testDevid = d.devid;
			return new JSONObject().put("carinfo", new JSONObject().put("carno", carno(d)).put("devinfo",
					new JSONObject().put("devid", d.devid).put("sn", d.sn).put("ble_key", d.bleKey).put("ble_mac", d.bleMac)));
		case "aodsmart/userRoleChange":
			if (!a.testAuth)
				throw new Fail(400, "您没有测试用车权限");
			return null;
		case "aodsmart/getConfigName":
			return new JSONObject().put("chinese", s.pepsNames);
		case "car/carBrandList": {
			String kw = q.getOrDefault("keyword", "").trim().toLowerCase();
			JSONArray list = new JSONArray();
			for (int i = 0; i < s.brands.length(); i++)
				if (s.brands.getJSONObject(i).getString("brand_chn").toLowerCase().contains(kw))
					list.put(s.brands.getJSONObject(i));
			return new JSONObject().put("total", list.length()).put("list", list);
		}
		case "digitaldevice/saveInfo":
			d = s.device(need(q, "sn"));
			if (d == null)
				throw new Fail(400, "设备不存在");
			if (d.owner != null && !d.owner.equals(a.phone))
				throw new Fail(400, "该设备已被其他账号绑定");
			if (d.owner == null && car(s, a) == null) {
				a.devid = d.devid;
				a.role = 1;
			}
			d.owner = a.phone;
			d.carno = need(q, "number");
			d.vin = q.getOrDefault("vin", "");
			d.logoId = num(q, "logo_id");
			return null;
		case "digitaldevice/getLastVersion": {
			JSONObject fw = s.firmware;
			if (new BigInteger(need(q, "version"), 16).compareTo(new BigInteger(fw.getString("version"), 16)) >= 0)
				throw new Fail(400, "当前已是最新版本");
			return new JSONObject().put("filename", fw.getString("filename")).put("version", fw.getString("version"))
					.put("download_url", BASE + "/files/" + fw.getString("filename"));
		}
		case "version/check":
			if (!"aodsmart".equals(q.get("client")))
				throw new Fail(400, "未知客户端");
			return new JSONObject().put("ver", s.appVersion);
		case "digitallend/getShareKeyList": {
			d = owned(s, a, num(q, "devid"));
			JSONArray list = new JSONArray();
			for (State.Lend x : s.lends.values())
				if (x.devid == d.devid)
					list.put(lendInfo(x));
			return new JSONObject().put("total", list.length()).put("list", list);
		}
		case "digitallend/addShareKey": {
			d = owned(s, a, num(q, "devid"));
			final int dev = d.devid;
			int type = num(q, "key_type");
			String to = q.getOrDefault("borrow_phone", "");
			if (type == 2 && !s.accounts.containsKey(to))
				throw new Fail(400, "借用账号未注册");
			if (type == 2 && to.equals(a.phone))
				throw new Fail(400, "不能分享给自己");
			if (s.lends.values().stream().filter(x -> x.devid == dev).count() >= 6)
				throw new Fail(400, "钥匙数量已达上限");
			l = new State.Lend();
			l.lendid = s.nextLendid++;
			l.devid = d.devid;
			l.keyType = type;
			l.phone = type == 2 ? to : "";
			l.activate = type == 2 ? 0 : 1;
			l.position = type == 2 ? 0 : Integer.parseInt(need(q, "key_position"), 16);
			l.keyId = need(q, "key_id");
			new BigInteger(l.keyId, 16); // a hex id, or 400
			setLend(l, q);
			l.createTime = Long.parseLong(need(q, "create_time"));
			s.lends.put(l.lendid, l);
			return null;
		}
		case "digitallend/modifyShareKey":
			l = s.lends.get(num(q, "lendid"));
			if (l == null)
				throw new Fail(400, "钥匙不存在");
			owned(s, a, l.devid);
			setLend(l, q);
			return null;
		case "digitallend/delShareKey":
			l = s.lends.get(num(q, "lendid"));
			if (l == null)
				throw new Fail(400, "钥匙不存在");
			owned(s, a, l.devid);
			s.lends.remove(l.lendid);
			return null;
		case "digitallend/getShareBleKey":
			l = borrowed(s, a, num(q, "lendid"));
			d = s.devices.get(l.devid);
			return new JSONObject().put("sign", hex(sign(d.bleKey, need(q, "seed"), record(l)))).put("ble_key", d.bleKey);
		case "digitallend/activateShareBleKey":
			l = borrowed(s, a, num(q, "lendid"));
			if (l.activate == 0) {
				for (int slot = 32; slot < 38 && l.position == 0; slot++) {
					final int sl = slot, dv = l.devid;
					if (s.lends.values().stream().noneMatch(x -> x.devid == dv && x.activate == 1 && x.position == sl))
						l.position = slot;
				}
				if (l.position == 0)
					throw new Fail(400, "钥匙位已满");
				l.activate = 1;
			}
			return new JSONObject().put("devid", l.devid);
		}
		throw new Fail(404, "未知接口: " + p);
	}

	private static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("status", 200).put("message", "success").put("data", data == null ? JSONObject.NULL : data);
	}

	private static String need(Map<String, String> q, String k) throws Fail {
		String v = q.get(k);
		if (v == null || v.isEmpty())
			throw new Fail(400, "缺少参数: " + k);
		return v;
	}

	private static int num(Map<String, String> q, String k) throws Fail {
		return Integer.parseInt(need(q, k));
	}

	private static void setLend(State.Lend l, Map<String, String> q) throws Fail {
		l.authValue = num(q, "auth_value");
		l.endTime = Long.parseLong(need(q, "end_time"));
		l.remark = q.getOrDefault("remark", "");
	}

	/** The account's current car while it may still use it (own, borrowed and activated, or its test car). */
	private static State.Device car(State s, State.Account a) {
		State.Device d = s.devices.get(a.role == 0 ? a.testDevid : a.devid);
		if (d == null || !(a.role == 0 || a.phone.equals(d.owner) || lendOf(s, a.phone, d.devid, true) != null))
			return null;
		return d;
	}

	/** The phone's live Bluetooth key for a device (the latest), or null. */
	private static State.Lend lendOf(State s, String phone, int devid, boolean activated) {
		State.Lend r = null;
		long now = System.currentTimeMillis() / 1000;
		for (State.Lend l : s.lends.values())
			if (l.devid == devid && l.keyType == 2 && l.phone.equals(phone) && l.endTime > now && (!activated || l.activate == 1))
				r = l;
		return r;
	}

	private static State.Device owned(State s, State.Account a, int devid) throws Fail {
		State.Device d = s.devices.get(devid);
		if (d == null || !a.phone.equals(d.owner))
			throw new Fail(400, "无权操作该车辆");
		return d;
	}

	private static State.Lend borrowed(State s, State.Account a, int lendid) throws Fail {
		State.Lend l = s.lends.get(lendid);
		if (l == null || !l.phone.equals(a.phone))
			throw new Fail(400, "钥匙不存在");
		if (l.endTime <= System.currentTimeMillis() / 1000)
			throw new Fail(400, "钥匙已过期");
		return l;
	}

	private static String carno(State.Device d) {
		return d.carno.isEmpty() ? d.sn : d.carno;
	}

	private static JSONObject devInfo(State.Device d) throws Exception {
		long left = d.serviceTime - System.currentTimeMillis() / 1000;
		// days past the end (> 0) or minus the days left, as MycarFragment.showRechargeDialog reads it
		int expired = d.serviceTime == 0 ? 0 : (int) (left > 0 ? -((left + 86399) / 86400) : (-left + 86399) / 86400);
		return new JSONObject().put("devid", d.devid).put("sn", d.sn).put("service_time", d.serviceTime)
				.put("expired_days", expired).put("ble_key", d.bleKey).put("ble_mac", d.bleMac);
	}

	private static JSONObject borrowInfo(State.Lend l) throws Exception {
		return new JSONObject().put("lendid", l.lendid).put("key_id_dec", keyIdDec(l));
	}

	private static JSONObject lendInfo(State.Lend l) throws Exception {
		return new JSONObject().put("lendid", l.lendid).put("key_type", l.keyType).put("key_id", l.keyId)
				.put("key_id_dec", keyIdDec(l)).put("key_position_dec", l.position)
				.put("auth", new JSONObject().put("auth_value", l.authValue).put("name", l.authValue == 1 ? "允许管理" : "不允许管理"))
				.put("create_time", l.createTime).put("end_time", l.endTime).put("activate", l.activate)
				.put("remark", l.remark).put("mobile", l.phone);
	}

	private static long keyIdDec(State.Lend l) {
		return new BigInteger(l.keyId, 16).longValue();
	}

	/** The 42-byte share key as VehicleManageActivity.getSharingKey builds it. */
	static byte[] record(State.Lend l) {
		byte[] r = new byte[42];
		byte[] rem = l.remark.trim().getBytes(StandardCharsets.UTF_16);
		System.arraycopy(rem, 0, r, 42 - rem.length, rem.length);
		r[0] = 42;
		r[1] = (byte) l.keyType;
		r[2] = (byte) l.authValue;
		r[3] = 1;
		byte[] id = unhex(Long.toHexString(keyIdDec(l)));
		System.arraycopy(id, 0, r, 14 - id.length, id.length);
		for (int i = 0; i < 4; i++) {
			r[14 + i] = (byte) (l.createTime >>> (24 - 8 * i));
			r[18 + i] = (byte) (l.endTime >>> (24 - 8 * i));
		}
		return r;
	}

	/** AES-128/ECB/NoPadding under the device key of MD5(seed ‖ record). */
	static byte[] sign(String bleKey, String seedHex, byte[] record) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(unhex(seedHex));
		md5.update(record);
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(bleKey), "AES"));
		return c.doFinal(md5.digest());
	}

	static byte[] unhex(String h) {
		if (h.length() % 2 != 0)
			h = "0" + h;
		byte[] b = new byte[h.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	private static String date(long s) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(s * 1000));
	}

	/** The firmware file named in the seed: `size` bytes of an MD5 chain over the file name. */
	private static byte[] firmware(String name) throws Exception {
		JSONObject fw = state().firmware;
		if (!name.equals(fw.getString("filename")))
			throw new IOException("no such file");
		byte[] out = new byte[fw.getInt("size")];
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (int i = 0; i < out.length; i += 16) {
			byte[] blk = md5.digest((name + ":" + i).getBytes(StandardCharsets.UTF_8));
			System.arraycopy(blk, 0, out, i, Math.min(16, out.length - i));
		}
		return out;
	}

	/** Fills the recharge page from the session's car; the billing stand-in always reads "unpaid". */
	private static String recharge(String page, Map<String, String> q) {
		State s = state();
		String info = "登录已失效或车辆无效";
		String devid = q.getOrDefault("devid", "0");
		synchronized (s) {
			String ph = s.tokens.get(q.getOrDefault("token", ""));
			State.Device d = ph == null ? null : car(s, s.accounts.get(ph));
			if (d != null && String.valueOf(d.devid).equals(devid))
				info = "车辆 " + carno(d) + "（" + d.sn + "）服务到期：" + (d.serviceTime == 0 ? "无期限" : date(d.serviceTime))
						+ "，支付状态：未支付";
		}
		return page.replace("{{info}}", info).replace("{{devid}}", devid.replaceAll("\\D", ""));
	}
}
