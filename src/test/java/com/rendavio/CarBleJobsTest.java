/*
 * Runs the per-car Bluetooth jobs against a KeyBox and the app server. The jobs are deleting the
 * linked car, activating a key lent by another account, and reading and saving the box's PEPS
 * switches. They also cover the automatic lock screen with its presets, protect switch and
 * draggable ovals, and the box's debug history by day. Most tests reach a linked MainActivity
 * through linkedMain, open the screen under test, act, and wait with box.await until the box, the
 * server state and the screen agree. Several cut the link mid-job with box.dropLinks or leave a
 * screen early, so the job must fail or wait without crashing. The helpers read dialogs, drive
 * touches and the date picker, and find views by type.
 */
package com.rendavio;

import static com.rendavio.Session.*;
import static com.rendavio.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.utils.VoalView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import stubs.car.KeyBox;
import stubs.server.AppServer;

/** J20 delete a car, J21 activate a shared car, J29 car settings, J30 debug history, J31 auto lock/unlock. */
@RunWith(RobolectricTestRunner.class)
public class CarBleJobsTest {
	private static final String PHONE = "13800000031";

	@Before
	public void phone() throws Exception {
		Session.fresh();
		Session.bluetoothPhone();
	}

	@Test
	public void deleteTheLinkedCarClearsTheBoxAndTheServer() throws Exception {
		KeyBox box = box(1);
		// Every slot gets a non-zero first byte, so the delete must clear all of them, not only
		// the one in use.
		for (int i = 0; i < KeyBox.SLOTS; i++)
			box.setSlot(i, new byte[] { 42, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0x1A, (byte) i });
		loggedIn(PHONE, 1);
		// Gives the user a second car, device 2, so the list has two rows and one survives the
		// delete.
		post("digitaldevice/saveInfo", app().token, "sn", AppServer.state().devices.get(2).sn, "number", "京B00002",
				"vin", "LSVAB0000002", "logo_id", "1");
		// The box is bonded beforehand so that the delete's unbonding can be seen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(box.device()));
		MainActivity main = linkedMain(box);

		VehicleManageActivity manage = carManage(main);
		AdapterView<?> cars = manage.findViewById(R.id.carlistv);
		assertEquals(2, cars.getAdapter().getCount());
		// Row 0 is the linked car. Pressing delete on row 1 is refused with a tip toast.
		click(row(manage, 1), R.id.delete); // not the linked car
		assertEquals(manage.getString(R.string.delete_car_tips), toast());

		click(row(manage, 0), R.id.delete);
		assertTrue(dialog().findViewById(R.id.popup_ok).performClick()); // a spinner runs from here: no idle()
		// After the one confirmation, the success toast, zeroed slots, dropped link, lost bond and
		// cleared server owner must all follow.
		assertTrue(box.await(() -> manage.getString(R.string.detele_car_succes).equals(ShadowToast.getTextOfLatestToast()), LINK_MS));
		for (int i = 0; i < KeyBox.SLOTS; i++)
			assertEquals(0, box.slot(i)[0]);
		assertTrue(box.await(() -> !box.isConnected(), LINK_MS));
		assertFalse(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(box.device()));
		assertNull(AppServer.state().devices.get(1).owner);
		// The list reloads to the remaining car, which carries device 2's plate.
		waitFor("list without it", () -> cars.getAdapter().getCount() == 1);
		assertEquals("京B00002", ((TextView) row(manage, 0).findViewById(R.id.carno)).getText().toString());

		click(manage, R.id.time_backbtn);
		destroy(manage);
		comeBack(main);
		click(main, R.id.car);
		waitFor("no car", () -> "未选择车辆".equals(((TextView) main.findViewById(R.id.carno_text)).getText().toString()));
		// With its car deleted, the car tab shows no car and devid is back to 0.
		assertEquals(0, app().devid);
	}

	@Test
	public void activateASharedBluetoothKeyThenUnlock() throws Exception {
		KeyBox box = box(1);
		loggedIn(PHONE, 0);
		// The car belongs to another account, and the test phone has no car of its own.
		String owner = register("13800000032");
		post("digitaldevice/saveInfo", owner, "sn", AppServer.state().devices.get(1).sn, "number", "京A88888",
				"vin", "LSVAB8888888", "logo_id", "1");
		long now = System.currentTimeMillis() / 1000;
		// A shared key for device 1 lent to PHONE, valid from a minute ago until a day (86400 s)
		// from now, with key id 1A2B3C.
		post("digitallend/addShareKey", owner, "devid", "1", "borrow_phone", PHONE, "auth_value", "0", "key_type", "2",
				"create_time", "" + (now - 60), "end_time", "" + (now + 86400), "key_id", "1A2B3C", "remark", "借");
		MainActivity main = launch(MainActivity.class);
		VehicleManageActivity manage = carManage(main);
		assertEquals(View.VISIBLE, row(manage, 0).findViewById(R.id.activate).getVisibility());

		// the user leaves the screen before the car's details come: for good, then for a moment
		click(row(manage, 0), R.id.activate);
		assertTrue(dialog().findViewById(R.id.popup_ok).performClick());
		// The late answer must then find a destroyed screen without failing the test.
		destroy(manage);
		pass(2000);
		manage = carManage(main);
		click(row(manage, 0), R.id.activate);
		assertTrue(dialog().findViewById(R.id.popup_ok).performClick());
		// After 20.5 s of clock with no details, the search ends in the not-found popup.
		comeBack(manage);
		pass(20500);
		assertEquals("未搜索到设备", dialogText());
		click(dialog().findViewById(R.id.popup_ok));

		box.setKey("00112233445566778899AABBCCDDEEFF"); // the box's key is not the server's: the sign fails
		click(row(manage, 0), R.id.activate);
		assertTrue(dialog().findViewById(R.id.popup_ok).performClick());
		assertTrue(box.await(() -> "验签失败".equals(dialogText()), LINK_MS));
		// A failed sign leaves slot 0 empty and the server's lend not activated.
		assertEquals(0, box.slot(0)[0]);
		assertEquals(0, AppServer.state().lends.values().iterator().next().activate);

		box.setKey(AppServer.state().devices.get(1).bleKey);
		click(dialog().findViewById(R.id.popup_ok));
		click(row(manage, 0), R.id.activate);
		assertTrue(dialog().findViewById(R.id.popup_ok).performClick());
		// The failed try left the screen's receiver registered and this one registers it again: Android
		// 12 on ignores an equal filter registered twice, Robolectric delivers twice, and the second
		// activation's car select may toast click_fast_tips after this one.
		assertTrue(box.await(() -> ShadowToast.showedToast("激活成功"), LINK_MS));
		assertTrue(manage.isFinishing());
		assertArrayEquals(new byte[] { 0, 0x1A, 0x2B, 0x3C }, Arrays.copyOfRange(box.slot(0), 10, 14)); // the key id
		// Activation makes the lent car the current device.
		assertEquals(1, app().devid);

		destroy(manage);
		comeBack(main);
		assertTrue(box.await(box::isAuthenticated, LINK_MS));
		// The auth frame now ends with the lent key id after a zero byte, the same four bytes
		// written to the slot.
		assertTrue(box.received().stream().anyMatch(f -> f.matches("0101....001A2B3C"))); // with the borrowed key
		click(main, R.id.button_unlock);
		click(dialog().findViewById(R.id.popup_ok));
		assertTrue(box.await(() -> !box.isLocked(), LINK_MS));
	}

	@Test
	public void carSettingsShowAndSaveTheBoxPepsOnlineAndOffline() throws Exception {
		KeyBox box = box(1);
		box.setPeps(new byte[] { 0x00, 0x06, 1, 0, 1, 0, 2, 0 }); // a 2: the box has no such feature
		loggedIn(PHONE, 1);
		MainActivity main = linkedMain(box);
		JSONArray names = AppServer.state().pepsNames;

		CarSetActivity set = carSet(main, box);
		ListView list = set.findViewById(R.id.gv_main);
		// The assertions tie bytes 2 to 7 of the PEPS array to the six rows in order. A 1 is on, a
		// 0 is off, and row 4's 2 hides that row, so rows 0 and 2 are checked and rows 1, 3 and 5
		// are not.
		for (int i = 0; i < 6; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(i == 4 ? View.GONE : View.VISIBLE, row.getVisibility());
			if (i != 4) {
				assertEquals(names.getString(i), ((TextView) row.findViewById(R.id.checkbox_text)).getText().toString());
				assertEquals(i % 2 == 0, ((ToggleButton) row.findViewById(R.id.checkbox)).isChecked());
			}
		}
		// Row 0 is drawn into the hidden row's view, so the reused view must lose the hidden
		// state: it must be visible, its text visible, and its height not 1.
		View reused = list.getAdapter().getView(0, list.getAdapter().getView(4, null, list), list); // the hidden row's view again
		assertEquals(View.VISIBLE, reused.getVisibility());
		assertEquals(View.VISIBLE, reused.findViewById(R.id.checkbox_text).getVisibility());
		assertNotEquals(1, reused.getLayoutParams().height);
		list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox).performClick(); // on
		list.getAdapter().getView(2, null, list).findViewById(R.id.checkbox).performClick(); // off
		click(set, R.id.enter_ok);
		assertTrue(box.await(() -> set.getString(R.string.save_seccess).equals(dialogText()), LINK_MS));
		// Turning row 1 on and row 2 off shows in bytes 3 and 4, so {1,0,1,0,2,0} becomes
		// {1,1,0,0,2,0}, with row 4's 2 left as it was.
		assertArrayEquals(new byte[] { 0x00, 0x06, 1, 1, 0, 0, 2, 0 }, box.peps());
		click(dialog().findViewById(R.id.popup_ok));
		assertTrue(set.isFinishing());
		destroy(set);

		// With the network marked down and the server's names emptied, the rows must still show
		// the names from the first visit, and row 1 as saved.
		app().networkavailable = 0; // offline: the names cached on the last visit
		AppServer.state().pepsNames = new JSONArray();
		list = carSet(main, box).findViewById(R.id.gv_main);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(names.getString(1), ((TextView) row.findViewById(R.id.checkbox_text)).getText().toString());
		assertTrue(((ToggleButton) row.findViewById(R.id.checkbox)).isChecked());

		pass(2100); // the car goes out of range as the user opens the settings: the box's bytes never come
		box.dropLinks();
		click(main, R.id.car_set);
		CarSetActivity waiting = follow(CarSetActivity.class);
		tap(waiting.findViewById(R.id.enter_ok)); // save before there is anything to save
		// With nothing read from the box yet, the screen keeps waiting with its progress circle
		// up.
		assertEquals(View.VISIBLE, waiting.findViewById(R.id.progresscircle).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi") // the ovals are laid out for a 1080 px wide screen
	public void autoLockSwitchPresetsOvalsAndProtect() throws Exception {
		KeyBox box = box(1);
		loggedIn(PHONE, 1);
		MainActivity main = linkedMain(box);
		click(main, R.id.auto_lock);
		AutoLockActivity auto = follow(AutoLockActivity.class);
		TextView unlockText = auto.findViewById(R.id.car_ble_auto_unlock_text), lockText = auto.findViewById(R.id.car_ble_auto_lock_text);
		click(auto, R.id.medium);
		// Presets are refused while the auto switch is off.
		assertEquals(auto.getString(R.string.please_open_ble_auto_first), toast());

		click(auto, R.id.ble_auto_switch); // on: the phone bonds with the box
		assertTrue(box.await(() -> "无感解闭锁已打开".equals(toast()), LINK_MS));
		// Switching on bonds the phone with the box.
		assertTrue(box.await(() -> BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(box.device()), LINK_MS));

		click(auto, R.id.ble_auto_switch_protect);
		assertTrue(box.await(() -> auto.getString(R.string.set_succes_protect).equals(toast()) && box.protect(), LINK_MS));
		pass(2100);
		click(auto, R.id.medium);
		// The medium preset sets the small oval's level to 15 and the big one's to 30, on the box
		// and in the two texts.
		assertTrue(box.await(() -> box.litLevel() == 15 && box.bigLevel() == 30 && "15".equals(unlockText.getText().toString()), LINK_MS));
		assertEquals("30", lockText.getText().toString());

		box.idle(2000); // the ovals are drawn again from the new levels
		VoalView ovals = auto.findViewById(R.id.ble_auto_ovalview);
		// Drawn into a 1080 px wide bitmap, the width the ovals are laid out for, before the drag.
		ovals.draw(new Canvas(Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888)));
		// from = 300 + (int)(14.5 * 600 / 34) = 300 + 255 = 555, and y = 640 is the middle line.
		int y = 640, from = 300 + (int) (14.5 * 600 / 34); // the little oval's handle at level 15
		drag(ovals, from, y, 400);
		// Dragging to x = 400 reads back as (int)(100 * 34 / 587 + 0.5) = (int)6.29 = 6, which is
		// below 15. The box must get the same level while the big oval stays at 30.
		assertEquals(String.valueOf((int) ((400 - 300) * 34f / 587 + 0.5f)), unlockText.getText().toString());
		assertTrue(box.await(() -> String.valueOf(box.litLevel()).equals(unlockText.getText().toString()) && box.litLevel() < 15, LINK_MS));
		assertEquals(30, box.bigLevel());

		click(auto, R.id.ble_auto_switch_protect);
		assertTrue(box.await(() -> !box.protect(), LINK_MS));

		click(auto, R.id.ble_auto_switch); // off: unbonds, drops the link, closes the screen
		assertTrue(box.await(() -> !box.isConnected() && auto.isFinishing(), LINK_MS));
		assertFalse(BluetoothAdapter.getDefaultAdapter().getBondedDevices().contains(box.device()));
		assertEquals(auto.getString(R.string.ble_auto_has_closed), ShadowToast.getTextOfLatestToast());

		destroy(auto); // the user connects again; later the car goes out of range
		comeBack(main);
		click(main, R.id.auto_bleConnection);
		assertTrue(box.await(box::isAuthenticated, LINK_MS));
		box.dropLinks();
		// The link drops after the auto screen is gone, and the 500 ms that follow let the drop be
		// handled.
		assertTrue(box.await(() -> !box.isConnected(), LINK_MS));
		box.idle(500);
	}

	@Test
	public void autoLockProtectStaysAsItWasWithoutTheLink() throws Exception {
		KeyBox box = box(1);
		loggedIn(PHONE, 1);
		MainActivity main = linkedMain(box);
		click(main, R.id.auto_lock);
		AutoLockActivity auto = follow(AutoLockActivity.class);
		click(auto, R.id.ble_auto_switch);
		assertTrue(box.await(() -> "无感解闭锁已打开".equals(toast()), LINK_MS));
		box.dropLinks(); // out of range: the screen closes 2 s later
		waitFor("unlinked", () -> app().mBluetoothLeService.state.isbledisconnected());
		// Protect needs a link, so the press is refused, the toggle stays off and the pref is not
		// set.
		click(auto, R.id.ble_auto_switch_protect);
		assertEquals(auto.getString(R.string.please_connect_ble_first), toast());
		assertFalse(((ToggleButton) auto.findViewById(R.id.ble_auto_switch_protect)).isChecked());
		assertFalse(auto.getSharedPreferences("login", Context.MODE_PRIVATE).getBoolean("EnableAutoUnlockProtect", false));
	}

	@Test
	public void debugHistoryOfTodayAndOfAPickedDay() throws Exception {
		KeyBox box = box(1);
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		// Midnight today, in seconds. Records fall at 1 h and 2 h today, 10 minutes past midnight
		// yesterday, and twelve a minute apart three days back.
		long today = day.getTimeInMillis() / 1000;
		box.addDebugRecord(today + 3600, 1, 1);
		box.addDebugRecord(today + 7200, 2, 2);
		box.addDebugRecord(today - 86400 + 600, 1, 3);
		for (int i = 0; i < 12; i++)
			box.addDebugRecord(today - 3 * 86400 + 60 * i, 1, 1);
		loggedIn(PHONE, 1);
		MainActivity main = linkedMain(box);
		DebugHistoryActivity debug = fromMine(main, R.id.debug, DebugHistoryActivity.class);
		ListView list = debug.findViewById(R.id.historylistv);
		assertTrue(box.await(() -> list.getAdapter() != null, LINK_MS));
		// At first only today's two records are listed.
		assertEquals(2, list.getAdapter().getCount());
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date((today + 7200) * 1000));
		assertEquals("分享蓝牙钥匙开关锁 | 闭锁 | " + at + " |", texts(list.getAdapter().getView(0, null, list))); // newest first

		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDay(debug, day);
		assertTrue(box.await(() -> list.getAdapter().getCount() == 1, LINK_MS));
		assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("NFC钥匙开关锁"));
		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDay(debug, day);
		// Two days back has no records.
		assertTrue(box.await(() -> list.getAdapter().getCount() == 0, LINK_MS));

		day.add(Calendar.DAY_OF_MONTH, -1); // 12 records: the car goes out of range after the first 10
		// Registered before the pick, so the first page of the records from three days back
		// triggers the drop.
		dropAfterFirstPage(box);
		pickDay(debug, day);
		click(main, R.id.car);
		click(main, R.id.auto_bleConnection); // linked again, the user asks for that day again
		assertTrue(box.await(box::isAuthenticated, LINK_MS));
		// The second request for the same day must bring all 12, not stop at the 10 that came
		// before the drop.
		pickDay(debug, day);
		assertTrue(box.await(() -> list.getAdapter().getCount() == 12, LINK_MS));
	}

	// --- helpers: the screens on the way

	/** The message of the app dialog on top, or null (none, or the loading spinner). */
	private static String dialogText() {
		// The spinner dialog has no popup_message01, so findViewById returns null there.
		TextView message = dialog() == null || !dialog().isShowing() ? null : dialog().findViewById(R.id.popup_message01);
		return message == null ? null : message.getText().toString();
	}

	/** Mine tab, then car settings, its list loaded from the box. */
	private static CarSetActivity carSet(MainActivity main, KeyBox box) {
		CarSetActivity set = fromMine(main, R.id.car_set, CarSetActivity.class);
		ListView list = set.findViewById(R.id.gv_main);
		// Waits for the six PEPS rows to arrive from the box.
		assertTrue(box.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6, LINK_MS));
		return set;
	}

	/** The user drags a handle of the ovals along the middle line. */
	private static void drag(View view, int fromX, int y, int toX) {
		// Sends down at fromX, a move halfway, a move to toX, then up, 50 ms apart and all at
		// height y.
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** A finger on the view: unlike performClick, it reaches the click listener only while the view is clickable. */
	private static void tap(View view) {
		long t = android.os.SystemClock.uptimeMillis();
		// Sends down and up at (1, 1) 50 ms apart, then runs the looper so any click the view
		// posts is handled.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The car goes out of range once the first page of records has come. */
	static void dropAfterFirstPage(KeyBox box) {
		// Registered on the app context, so it outlives the screen. It unregisters itself on the
		// first broadcast that carries recorddata, so only the first page drops the link.
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getByteArrayExtra("recorddata") != null) {
					box.dropLinks();
					app().unregisterReceiver(this);
				}
			}
		}, new IntentFilter("com.hwj.aod.STATECHANG"));
	}

	/** The date picker: the user sets the day and presses OK. */
	private static void pickDay(Activity activity, Calendar day) {
		click(activity, R.id.date_tv);
		View picker = dialog().getWindow().getDecorView();
		find(picker, DatePicker.class).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// The first Button in the picker's view tree is taken as OK.
		click(find(picker, Button.class));
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// Searches depth first, checking the root before its children; returns null when no view
		// of the type is found.
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** A row of the car list as its adapter draws it. */
	private static View row(VehicleManageActivity a, int row) {
		AdapterView<?> list = a.findViewById(R.id.carlistv);
		// With no view passed to reuse, the adapter builds a new row on each call, bound to the
		// same item.
		return list.getAdapter().getView(row, null, list);
	}
}
