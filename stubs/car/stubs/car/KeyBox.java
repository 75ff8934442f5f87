package stubs.car;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

/**
 * Stand-in for the car's key box, a BLE peripheral that cannot be had here. It lives in
 * Robolectric's Bluetooth shadows: it advertises to the phone's LE scan callbacks, takes every GATT
 * connection the app opens to its address, and answers the frames the app writes from its own
 * state (lock, doors, windows, trunk, engine, voltage, settings, key slots, records, PEPS, firmware).
 *
 * Contracts used (shared with the app's helpers and the server replacement):
 * - Advert: flags, then manufacturer data (AD type 0xFF) holding the 6-byte id and one byte, the XOR
 *   of those 6 bytes. The box's address is the id written as a MAC (A4C138000001 -> A4:C1:38:00:00:01).
 * - Auth (blesecret): app "01 01 SS SS K4" (K = borrowed key id, 0 = owner); box "81 01 SS SS seed8";
 *   session = AES-128/ECB(ble_key, seed zero-padded to 16); the app answers "01 02 SS SS" +
 *   AES-128/ECB(session, seed zero-padded); box "81 02 SS SS 00" (01 = wrong reply, 02 = borrowed
 *   key not in a slot or outside its time window). A 4-byte "01 02 SS SS" is a heartbeat: ignored.
 * - Commands: "02 00 SS SS" + AES-128/ECB(session, OP PR zero-padded); the box changes state and
 *   pushes a "0A 00 SS SS" status (u32 BE: lock b0-3, doors b4-7, trunk b9, windows b10-14, engine
 *   b30-31); a command whose settings byte is 0 or 255 gets "82 00 SS SS 02", an expired service
 *   "82 00 SS SS 01".
 * - Shared-key activation: "01 04 SS SS record42 sign16", sign = AES-128/ECB(ble_key,
 *   MD5(seed || record)), seed = the last one this box sent on that link; box "81 04 SS SS 00"
 *   and the record goes to the slot holding its key id, else the first empty slot (0x20..0x25).
 * - Records: "08 PAGE SS SS begin4 end4 content" -> "88 PAGE SS SS" + up to 10 records of that page
 *   (content 0: key#, action 1 unlock/2 lock, time4, mileage4; content 1: time4, action, source),
 *   a page without records is the short end frame. Lock/unlock commands add one of each.
 * - OTA: "01 00 F0 02 F0 05 version lenBE4" on 05f0 -> "81 00" (or "81 01" when refused); then a second
 *   GATT link writes packets to 05f0 (com.dalrero.controller.Device: index LE2 + 16 data bytes, end
 *   packet FF FF countLE2); on a whole image the box restarts (drops its links) with the new version.
 * - Keyless: "07 03" -> "07 06" and the phone's adapter lists the box as bonded (the app's createBond
 *   then succeeds); "07 02" removes it, and 1 s later (when the app's removeBond runs) the bonded
 *   link drops, as unpairing does on a phone. NFC: presentNfcCard() pushes "07 04|07 07 SS SS uid10".
 * Replies are notified on the characteristic whose CCCD the app enabled (05f0), else on the one
 * written, posted to the main looper; a test drives the looper with await().
 */
public class KeyBox {
	static final UUID SERVICE = uuid("02f0"), CMD = uuid("03f0"), OTA = uuid("05f0"), VERSION = uuid("2a28"),
			CCCD = uuid("2902");
	public static final int SLOTS = 6, SLOT0 = 0x20;

	private final byte[] id;
	private final String address;
	private final BluetoothDevice device;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final SecureRandom random = new SecureRandom();
	private final List<Link> links = new ArrayList<>();
	private final List<String> received = new ArrayList<>();

	private byte[] bleKey;
	private boolean locked = true, doors, windows, trunk, engine;
	private int voltage = 124;
	/** unlock_set, lock_set, find_set, trunk_set, rise_set, down_set, acc_set, sound_set, accline_set */
	private final byte[] settings = { 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	private int litLevel = 5, bigLevel = 15;
	private boolean protect;
	private long clockOffset, serviceExpiry;
	private final byte[][] slots = new byte[SLOTS][42];
	private byte[] peps = { 0x00, 0x06, 1, 0, 1, 0, 1, 0 };
	private long mileage = 1000;
	private final List<byte[]> usage = new ArrayList<>(), debug = new ArrayList<>();
	private byte[] firmware = { 0x01, 0x00 };
	private boolean otaAccept = true;
	private byte[] otaVersion;
	private int otaLength;
	private ByteArrayOutputStream otaImage;

	/** @param idHex the 6-byte id as 12 hex digits (the server's ble_mac); @param bleKeyHex 32 hex digits */
	public KeyBox(String idHex, String bleKeyHex) {
		id = hex(idHex);
		bleKey = hex(bleKeyHex);
		address = idHex.toUpperCase().replaceAll("(..)(?!$)", "$1:");
		device = adapter().getRemoteDevice(address);
		ShadowBluetoothDevice shadow = Shadow.extract(device);
		shadow.setName("KEYBOX-" + idHex.toUpperCase());
		shadow.setGattConnectionInterceptor(this::onGatt);
	}

	// ---- test side ----

	public BluetoothDevice device() { return device; }

	/** The advert's scan record: flags, then manufacturer data id6 + XOR checksum. */
	private byte[] advert() {
		byte[] r = new byte[31];
		r[0] = 2; r[1] = 0x01; r[2] = 0x06;
		r[3] = 8; r[4] = (byte) 0xFF;
		byte x = 0;
		for (int i = 0; i < 6; i++) {
			r[5 + i] = id[i];
			x ^= id[i];
		}
		r[11] = x;
		return r;
	}

	/** Delivers one advert to every LE scan callback the phone has registered (legacy startLeScan). */
	public void advertise() {
		ShadowBluetoothAdapter shadow = Shadow.extract(adapter());
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadow.getLeScanCallbacks())) {
			cb.onLeScan(device, -55, advert());
		}
	}

	/**
	 * Runs the main looper in step with real time (the app also uses real-time timers and threads)
	 * until the condition holds or timeoutMs passes; advertises while no link is up, as the box does.
	 */
	public boolean await(BooleanSupplier until, long timeoutMs) {
		long end = System.nanoTime() + timeoutMs * 1000000L;
		while (!until.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			if (!isConnected()) {
				advertise();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
		}
		return true;
	}

	/** Lets the looper run for ms of real time (and advertises as await does). */
	public void idle(long ms) {
		await(() -> false, ms);
	}

	public synchronized boolean isConnected() {
		for (Link l : links) {
			if (l.up()) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isAuthenticated() {
		Link l = mainLink();
		return l != null && l.authed;
	}

	/** Every frame the app wrote, as upper-case hex, oldest first. */
	public synchronized List<String> received() { return new ArrayList<>(received); }

	public synchronized boolean isLocked() { return locked; }
	public synchronized boolean engineOn() { return engine; }
	public synchronized boolean trunkOpen() { return trunk; }
	public synchronized boolean windowsOpen() { return windows; }
	public synchronized void setVoltage(int tenths) { voltage = tenths; }
	/** index 0..8 = unlock_set, lock_set, find_set, trunk_set, rise_set, down_set, acc_set, sound_set, accline_set */
	public synchronized void setSetting(int index, int value) { settings[index] = (byte) value; }
	public synchronized int litLevel() { return litLevel; }
	public synchronized int bigLevel() { return bigLevel; }
	public synchronized boolean protect() { return protect; }
	/** The box's clock, Unix seconds (set by the app after each auth). */
	private synchronized long clock() { return System.currentTimeMillis() / 1000 + clockOffset; }
	/** The 42-byte record of slot i (0..5 or 0x20..0x25); byte 0 == 0 means empty. */
	public synchronized byte[] slot(int i) { return slots[i >= SLOT0 ? i - SLOT0 : i].clone(); }
	public synchronized void setSlot(int i, byte[] record) { slots[i >= SLOT0 ? i - SLOT0 : i] = Arrays.copyOf(record, 42); }
	public synchronized byte[] peps() { return peps.clone(); }
	public synchronized void setPeps(byte[] data) { peps = data.clone(); }
	/** Usage records (10 bytes: key#, action, time4, mileage4) and debug records (6 bytes: time4, action, source). */
	public synchronized void addUsageRecord(int keyNo, int action, long time) { usage.add(usageRecord(keyNo, action, time)); }
	public synchronized void addDebugRecord(long time, int action, int source) { debug.add(debugRecord(time, action, source)); }
	/** Changes the box's ble_key (e.g. to make the app's key wrong). */
	public synchronized void setKey(String hex32) { bleKey = hex(hex32); }
	public synchronized String firmware() { return hexOf(firmware); }
	public synchronized void setFirmware(String hex) { firmware = hex(hex); }
	public synchronized void setOtaAccepted(boolean accept) { otaAccept = accept; }

	/** A card is held to the box's reader: "07 04" (new card) or "07 07" (its uid is in a slot). */
	public synchronized void presentNfcCard(byte[] uid10) {
		boolean known = false;
		for (byte[] s : slots) {
			known |= s[0] != 0 && Arrays.equals(Arrays.copyOfRange(s, 4, 14), uid10);
		}
		push(cat(new byte[] { 0x07, (byte) (known ? 0x07 : 0x04), 0, 0 }, Arrays.copyOf(uid10, 10)));
	}

	// ---- GATT side ----

	private void onGatt(BluetoothGatt gatt) {
		final Link l = new Link(gatt);
		synchronized (this) {
			links.removeIf(old -> old.shadow.isClosed());
			links.add(l);
		}
		// the app stores the gatt returned by connectGatt before any callback, so report later
		main.post(() -> l.shadow.notifyConnection(address));
	}

	private synchronized Link mainLink() {
		for (int i = links.size() - 1; i >= 0; i--) {
			if (links.get(i).up() && links.get(i).authed) {
				return links.get(i);
			}
		}
		return null;
	}

	/** One GATT client: wraps the app's callback so every write reaches the box. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final ShadowBluetoothGatt shadow;
		final BluetoothGattCallback app;
		final BluetoothGattCharacteristic cmd, ota;
		BluetoothGattCharacteristic notifyOn;
		byte[] seed, session;
		boolean authed;
		int keyNo; // 0 owner, 1..6 the borrowed key's slot + 1

		Link(BluetoothGatt gatt) {
			this.gatt = gatt;
			shadow = Shadow.extract(gatt);
			app = shadow.getGattCallback();
			shadow.setGattCallback(this);
			BluetoothGattService s = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			int props = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
					| BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			cmd = characteristic(s, CMD, props);
			ota = characteristic(s, OTA, props);
			BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(VERSION,
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			version.setValue(firmware);
			s.addCharacteristic(version);
			shadow.addDiscoverableService(s);
			shadow.allowCharacteristicNotification(cmd);
			shadow.allowCharacteristicNotification(ota);
			shadow.setRssi(-55);
		}

		private BluetoothGattCharacteristic characteristic(BluetoothGattService s, UUID u, int props) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(u, props,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			c.addDescriptor(new BluetoothGattDescriptor(CCCD,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			s.addCharacteristic(c);
			return c;
		}

		boolean up() {
			return shadow.isConnected() && !shadow.isClosed();
		}

		void notify(byte[] frame) {
			main.post(() -> {
				if (!up()) {
					return;
				}
				BluetoothGattCharacteristic c = notifyOn != null ? notifyOn : cmd;
				c.setValue(frame);
				app.onCharacteristicChanged(gatt, c, frame);
			});
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] frame = c.getValue().clone();
			// the write completes later, as on a phone (Device writes its next packet from here)
			main.post(() -> app.onCharacteristicWrite(g, c, status));
			synchronized (KeyBox.this) {
				received.add(hexOf(frame));
				if (c.getUuid().equals(OTA) && !authed) {
					otaPacket(frame);
				} else {
					frame(this, frame);
				}
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (CCCD.equals(d.getUuid()) && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				notifyOn = d.getCharacteristic();
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (KeyBox.this) {
					authed = false;
					session = null;
				}
			}
			// reported later, as on a phone, and not at all once the client closed the gatt
			main.post(() -> {
				if (!shadow.isClosed()) {
					app.onConnectionStateChange(g, status, newState);
				}
			});
		}

		@Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { app.onMtuChanged(g, mtu, status); }
		@Override public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
		@Override public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) { app.onReadRemoteRssi(g, rssi, status); }
		@Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
		@Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorRead(g, d, status); }
		@Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) { app.onPhyUpdate(g, tx, rx, status); }
		@Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int status) { app.onPhyRead(g, tx, rx, status); }
		@Override public void onReliableWriteCompleted(BluetoothGatt g, int status) { app.onReliableWriteCompleted(g, status); }
	}

	// ---- frames ----

	private void frame(Link l, byte[] f) {
		if (f.length < 4) {
			return;
		}
		int op = (f[0] & 0xff) << 8 | (f[1] & 0xff);
		switch (op) {
		case 0x0100: // OTA request
			if (f.length >= 10 && f[2] == (byte) 0xF0 && f[3] == 0x02 && f[4] == (byte) 0xF0 && f[5] == 0x05) {
				if (otaAccept) {
					otaVersion = Arrays.copyOfRange(f, 6, f.length - 4);
					otaLength = (int) num(f, f.length - 4, 4);
					otaImage = new ByteArrayOutputStream();
				}
				l.notify(new byte[] { (byte) 0x81, (byte) (otaAccept ? 0x00 : 0x01) });
			}
			break;
		case 0x0101: // auth start, bytes 4..7 = borrowed key id (0 = owner)
			long keyId = f.length >= 8 ? num(f, 4, 4) : 0;
			l.keyNo = 0;
			if (keyId != 0) {
				int s = slotOf(keyId);
				long now = clock();
				if (s < 0 || now < num(slots[s], 14, 4) || now > num(slots[s], 18, 4)) {
					l.notify(reply(f, 0x81, 0x02, 0x02));
					break;
				}
				l.keyNo = s + 1;
			}
			l.seed = new byte[8];
			random.nextBytes(l.seed);
			l.authed = false;
			l.notify(reply(f, 0x81, 0x01, l.seed));
			break;
		case 0x0102: // auth reply; 4 bytes = heartbeat
			if (f.length == 4 || l.seed == null) {
				break;
			}
			byte[] session = aes(bleKey, l.seed);
			boolean ok = Arrays.equals(aes(session, l.seed), Arrays.copyOfRange(f, 4, f.length));
			l.session = ok ? session : null;
			l.notify(reply(f, 0x81, 0x02, ok ? 0 : 1));
			// authenticated once the app has the answer, so a test that waits for it finds the app linked
			main.post(() -> {
				synchronized (KeyBox.this) {
					if (l.session == (ok ? session : null)) {
						l.authed = ok;
					}
				}
			});
			if (ok) {
				l.notify(status());
			}
			break;
		case 0x0104: // shared-key activation: record42 + sign16
			int rc = 1;
			if (l.seed != null && f.length >= 62) {
				byte[] record = Arrays.copyOfRange(f, 4, 46);
				byte[] sign = aes(bleKey, md5(cat(l.seed, record)));
				int s = slotOf(num(record, 4, 10));
				if (s < 0) {
					s = slotOf(-1);
				}
				if (Arrays.equals(sign, Arrays.copyOfRange(f, 46, 62)) && s >= 0) {
					slots[s] = record;
					rc = 0;
				}
			}
			l.notify(reply(f, 0x81, 0x04, rc));
			break;
		case 0x0200:
			if (l.authed && f.length >= 20) {
				byte[] plain = aesDecrypt(l.session, Arrays.copyOfRange(f, 4, 20));
				command(l, f, plain[0] & 0xff, plain[1] & 0xff);
			}
			break;
		case 0x0401:
			read(l, f);
			break;
		case 0x0402:
			write(l, f);
			break;
		case 0x0403: // key slots from index f[4], three 42-byte records a frame
			ByteArrayOutputStream keys = new ByteArrayOutputStream();
			for (int i = (f[4] & 0xff) - SLOT0, n = 0; i >= 0 && i < SLOTS && n < 3; i++, n++) {
				keys.write(slots[i], 0, 42);
			}
			l.notify(reply(f, 0x84, 0x03, keys.toByteArray()));
			break;
		case 0x0703: // keyless on: the phone bonds with the box
			ShadowBluetoothDevice sd = Shadow.extract(device);
			sd.setCreatedBond(true);
			bond(true);
			l.notify(new byte[] { 0x07, 0x06, f[2], f[3] });
			break;
		case 0x0702: // keyless off: the app removes the bond, which on a phone drops the bonded link
			if (adapter().getBondedDevices().contains(device)) {
				bond(false);
				main.postDelayed(this::dropLinks, 1000);
			}
			break;
		default:
			if ((f[0] & 0xff) == 0x08 && f.length >= 13) {
				records(l, f);
			}
		}
	}

	private void read(Link l, byte[] f) {
		switch (f[4]) {
		case 0x02:
			l.notify(reply(f, 0x84, 0x01, 0x02, litLevel, bigLevel, protect ? 1 : 0));
			break;
		case 0x04:
			l.notify(reply(f, 0x84, 0x01, cat(new byte[] { 0x04, 0 }, settings)));
			break;
		case 0x05:
			l.notify(reply(f, 0x84, 0x01, 0x05, 0, 0, 0, voltage));
			break;
		case 0x06:
			l.notify(reply(f, 0x84, 0x01, cat(new byte[] { 0x06 }, be4(serviceExpiry))));
			break;
		case 0x07:
			l.notify(reply(f, 0x84, 0x01, cat(new byte[] { 0x07 }, firmware)));
			break;
		case 0x30:
			l.notify(reply(f, 0x84, 0x01, cat(new byte[] { 0x30 }, peps)));
			break;
		}
	}

	private void write(Link l, byte[] f) {
		int what = f[4] & 0xff;
		int rc = 0;
		if (what == 0x03 && f.length >= 9) {
			clockOffset = num(f, 5, 4) - System.currentTimeMillis() / 1000;
			l.notify(reply(f, 0x84, 0x02, 0x03));
			return;
		} else if (what == 0x06 && f.length >= 9) {
			serviceExpiry = num(f, 5, 4);
			l.notify(reply(f, 0x84, 0x02, 0x06));
			return;
		} else if (what == 0x02 && f.length >= 8) {
			litLevel = f[5] & 0xff;
			bigLevel = f[6] & 0xff;
			protect = f[7] != 0;
		} else if (what == 0x30) {
			peps = Arrays.copyOfRange(f, 5, f.length);
		} else if (what >= SLOT0 && what < SLOT0 + SLOTS && f.length >= 47) {
			slots[what - SLOT0] = Arrays.copyOfRange(f, 5, 47);
		} else {
			rc = 1;
		}
		l.notify(reply(f, 0x84, 0x02, what, rc));
	}

	private void command(Link l, byte[] f, int op, int param) {
		int set;
		switch (op) {
		case 0x81: set = param == 1 ? settings[0] : settings[1]; break;
		case 0x82: set = usable(settings[2]) ? settings[2] : settings[7]; break;
		case 0x83: set = settings[3]; break;
		case 0x84: case 0x85: set = settings[6]; break;
		case 0x86: set = settings[4]; break;
		case 0x87: set = settings[5]; break;
		case 0x89: return;
		default: set = 0;
		}
		if (!usable((byte) set)) {
			l.notify(reply(f, 0x82, 0x00, 0x02));
			return;
		}
		if (serviceExpiry != 0 && serviceExpiry < clock()) {
			l.notify(reply(f, 0x82, 0x00, 0x01));
			return;
		}
		switch (op) {
		case 0x81:
			locked = param != 1;
			if (!locked) {
				doors = false;
			}
			long now = clock();
			usage.add(usageRecord(l.keyNo, locked ? 2 : 1, now));
			debug.add(debugRecord(now, locked ? 2 : 1, l.keyNo == 0 ? 1 : 2));
			break;
		case 0x83: trunk = true; break;
		case 0x84: engine = true; break;
		case 0x85: engine = false; break;
		case 0x86: windows = false; break;
		case 0x87: windows = true; break;
		}
		l.notify(status());
	}

	private void records(Link l, byte[] f) {
		int page = f[1] & 0xff;
		long from = num(f, 4, 4), to = num(f, 8, 4);
		boolean debugRecords = f[12] == 1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = 0;
		for (byte[] r : debugRecords ? debug : usage) {
			long t = num(r, debugRecords ? 0 : 2, 4);
			if (t >= from && t <= to && n++ / 10 == page) {
				out.write(r, 0, r.length);
			}
		}
		l.notify(reply(f, 0x88, page, out.toByteArray()));
	}

	private void otaPacket(byte[] f) {
		if (otaImage == null || f.length < 3) {
			return;
		}
		int index = (f[0] & 0xff) | (f[1] & 0xff) << 8;
		if (index == 0xFFFF) {
			int count = (f[2] & 0xff) | (f[3] & 0xff) << 8;
			if (count == (otaImage.size() + 15) / 16 && otaImage.size() == otaLength) {
				firmware = otaVersion;
				main.postDelayed(this::dropLinks, 500);
			}
			otaImage = null;
		} else if (index * 16 == otaImage.size()) {
			otaImage.write(f, 2, f.length - 2);
		}
	}

	/** The box drops every link (out of range, or restarting after a firmware update); it advertises again. */
	public void dropLinks() {
		List<Link> all;
		synchronized (this) {
			all = new ArrayList<>(links);
			links.clear();
		}
		for (Link l : all) {
			if (l.up()) {
				l.shadow.notifyDisconnection(address);
			}
		}
	}

	// ---- helpers ----

	private void push(byte[] frame) {
		Link l = mainLink();
		if (l != null) {
			l.notify(frame);
		}
	}

	private void pushStatus() {
		push(status());
	}

	private byte[] status() {
		long s = (locked ? 1 : 0) | (doors ? 0x10 : 0) | (trunk ? 1 << 9 : 0) | (windows ? 1 << 10 : 0)
				| (engine ? 1L << 30 : 0);
		return cat(new byte[] { 0x0A, 0x00, 0, 0 }, be4(s));
	}

	/** The slot whose key id (bytes 4..13) is keyId; -1 finds the first empty slot. */
	private int slotOf(long keyId) {
		for (int i = 0; i < SLOTS; i++) {
			if (keyId == -1 ? slots[i][0] == 0 : slots[i][0] != 0 && num(slots[i], 4, 10) == keyId) {
				return i;
			}
		}
		return -1;
	}

	private static boolean usable(byte set) {
		return set != 0 && set != (byte) 255;
	}

	private byte[] usageRecord(int keyNo, int action, long time) {
		return cat(new byte[] { (byte) keyNo, (byte) action }, cat(be4(time), be4(mileage)));
	}

	private static byte[] debugRecord(long time, int action, int source) {
		return cat(be4(time), new byte[] { (byte) action, (byte) source });
	}

	private void bond(boolean on) {
		ShadowBluetoothAdapter shadow = Shadow.extract(adapter());
		Set<BluetoothDevice> bonded = new HashSet<>(adapter().getBondedDevices());
		if (on) {
			bonded.add(device);
		} else {
			bonded.remove(device);
		}
		shadow.setBondedDevices(bonded);
	}

	/** Reply header: TYPE SUB then the request's SS, then the payload. */
	private static byte[] reply(byte[] req, int type, int sub, byte[] payload) {
		return cat(new byte[] { (byte) type, (byte) sub, req[2], req[3] }, payload);
	}

	private static byte[] reply(byte[] req, int type, int sub, int... payload) {
		byte[] p = new byte[payload.length];
		for (int i = 0; i < p.length; i++) {
			p[i] = (byte) payload[i];
		}
		return reply(req, type, sub, p);
	}

	private static BluetoothAdapter adapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}

	private static UUID uuid(String s) {
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
	}

	private static long num(byte[] b, int off, int len) {
		long v = 0;
		for (int i = off; i < off + len; i++) {
			v = v << 8 | (b[i] & 0xff);
		}
		return v;
	}

	private static byte[] be4(long v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** AES-128/ECB under key of in zero-padded (or cut) to 16 bytes. */
	static byte[] aes(byte[] key, byte[] in) {
		return cipher(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(in, 16));
	}

	private static byte[] aesDecrypt(byte[] key, byte[] block) {
		return cipher(Cipher.DECRYPT_MODE, key, block);
	}

	private static byte[] cipher(int mode, byte[] key, byte[] block) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"));
			return c.doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] md5(byte[] in) {
		try {
			return MessageDigest.getInstance("MD5").digest(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static String hexOf(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}
}
