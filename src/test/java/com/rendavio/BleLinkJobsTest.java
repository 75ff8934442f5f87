/*
 * Drives the car tab and the screens around it against a KeyBox that answers the app's Bluetooth
 * frames and records every frame it receives as a hex string. Each test readies a box for a server
 * device and logs in. It then presses the tab's buttons and waits with box.await until the box's
 * state and the screen agree. The tests cover linking and authentication, each remote command, the
 * voltage and engine icon, the watchdog service cutting the link when Bluetooth goes off, and
 * adding a car from its advert. commands counts command frames, and lit reads whether an icon
 * shows its lit drawable.
 */
package com.rendavio;

import static com.rendavio.Session.*;
import static com.rendavio.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevio.BleAutoService;
import com.utils.ACache;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.car.KeyBox;
import stubs.server.AppServer;

/** J13 connect, J14 remote commands, J15 live status, J16 BLE watchdog, J19 add a car by BLE: against the key-box stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BleLinkJobsTest {
	private static final String PHONE = "13800000021";

	@Before
	public void phone() throws Exception {
		Session.fresh();
		Session.bluetoothPhone();
	}

	@Test
	public void carTabConnectsAuthenticatesAndDisconnects() throws Exception {
		// box(1) and loggedIn(PHONE, 1) both name server device 1, whose bleKey the box is set
		// back to further down.
		KeyBox box = box(1);
		loggedIn(PHONE, 1);
		MainActivity main = launch(MainActivity.class);
		View link = main.findViewById(R.id.button_bleConnection);
		assertTrue("auto-connect", box.await(() -> box.isAuthenticated() && lit(link), LINK_MS));

		// While the link is up, this button drops it and the icon goes dark.
		click(main, R.id.auto_bleConnection);
		assertTrue(box.await(() -> !box.isConnected() && !lit(link), LINK_MS));

		pass(2100);
		click(main, R.id.auto_bleConnection);
		assertTrue("connect by hand", box.await(() -> box.isAuthenticated() && lit(link), LINK_MS));

		pass(2100);
		assertEquals("连接成功", ((TextView) dialog().findViewById(R.id.popup_message01)).getText().toString());
		click(main, R.id.auto_bleConnection);
		assertTrue(box.await(() -> !box.isConnected(), LINK_MS));
		// The box now has a key the server lacks. The phone still sends its auth reply, but the
		// box never authenticates, so the link stays dark and unlock is refused without a command
		// frame.
		box.setKey("00112233445566778899AABBCCDDEEFF");
		// Frames before this mark are skipped, so only the frames of the new attempt are checked.
		int sent = box.received().size();
		pass(2100);
		click(main, R.id.auto_bleConnection);
		assertTrue("auth reply", box.await(() -> box.received().subList(sent, box.received().size()).stream()
				.anyMatch(f -> f.startsWith("0102") && f.length() > 8), LINK_MS));
		box.idle(1000);
		assertFalse(box.isAuthenticated());
		assertFalse(lit(link));
		click(main, R.id.button_unlock);
		assertEquals("蓝牙未连接", toast());
		assertTrue(box.received().subList(sent, box.received().size()).stream().noneMatch(f -> f.startsWith("0200")));

		// linked by hand again, and the user leaves before the success message is up
		box.setKey(AppServer.state().devices.get(1).bleKey);
		pass(2100);
		click(main, R.id.auto_bleConnection);
		assertTrue(box.await(() -> !box.isConnected(), LINK_MS));
		pass(2100);
		click(main, R.id.auto_bleConnection);
		assertTrue(box.await(() -> box.isAuthenticated() && lit(link), LINK_MS));
		// The screen is destroyed while the link's follow-ups may still be pending; the two
		// seconds that pass must run them without failing the test.
		destroy(main);
		pass(2000);
	}

	@Test
	public void serviceDestroyedRightAfterTheLinkLeavesNoMessageToRun() throws Exception {
		KeyBox box = box(1);
		loggedIn(PHONE, 1);
		MainActivity main = launch(MainActivity.class);
		View link = main.findViewById(R.id.button_bleConnection);
		assertTrue(box.await(() -> box.isAuthenticated() && lit(link), LINK_MS));
		app().mBluetoothLeService.onDestroy(); // as the system ends it, with the link's follow-ups queued
		// Seven seconds of clock let every delayed message queued before onDestroy come due; the
		// test passes only if none of them throws.
		pass(7000);
	}

	@Test
	public void commandsChangeTheCarWithOrWithoutTheConfirmPopup() throws Exception {
		KeyBox box = box(1);
		loggedIn(PHONE, 1);
		MainActivity main = launch(MainActivity.class);
		View trunk = main.findViewById(R.id.button_trunk);
		assertTrue(box.await(() -> box.isAuthenticated() && trunk.isEnabled(), LINK_MS));
		// buttons and done are paired by index, giving the change each command must make on the
		// box. find has no state to check, so only its frame counts.
		int[] buttons = { R.id.button_unlock, R.id.button_down, R.id.button_trunk, R.id.button_start,
				R.id.button_find, R.id.button_lock, R.id.button_rise, R.id.button_stop };
		List<BooleanSupplier> done = Arrays.asList(() -> !box.isLocked(), box::windowsOpen, box::trunkOpen, box::engineOn,
				() -> true, box::isLocked, () -> !box.windowsOpen(), () -> !box.engineOn());
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		for (int i = 0; i < buttons.length; i++) {
			if (i == 4) { // the user turns the confirm popup and vibration off
				// The four confirmed commands left the vibrator's recorded duration at 300 ms, and
				// reset clears it before the settings change.
				assertEquals(300, shadowOf(vibrator).getMilliseconds());
				ShadowVibrator.reset();
				// fromMine goes through the mine tab, and back returns there, so the car tab is
				// chosen again before the next button.
				SetActivity set = fromMine(main, R.id.setting, SetActivity.class);
				set.findViewById(R.id.set_dialog).performClick();
				set.findViewById(R.id.set_shock).performClick();
				click(set, R.id.time_backbtn);
				click(main, R.id.car);
			}
			long commands = commands(box);
			click(main, buttons[i]);
			// Only the first four presses go through the confirm popup; after the setting change a
			// press acts at once.
			if (i < 4)
				click(dialog().findViewById(R.id.popup_ok));
			BooleanSupplier changed = done.get(i);
			// Needs a new command frame as well as the change, so a state that was already true
			// cannot pass without a frame.
			assertTrue("command " + i, box.await(() -> commands(box) > commands && changed.getAsBoolean(), LINK_MS));
		}
		// Nothing has vibrated since the setting change.
		assertEquals(0, shadowOf(vibrator).getMilliseconds());

		comeBack(main); // the user was on other screens and is back: the box's answer is told once
		comeBack(main);
		box.setSetting(3, 0); // the box no longer offers the trunk
		// The toast count is taken before the press, so exactly one new toast can be checked after
		// the box's refusal.
		int toasts = ShadowToast.shownToastCount();
		click(main, R.id.button_trunk);
		assertTrue(box.await(() -> "设备无此功能".equals(toast()), LINK_MS));
		// Another 300 ms lets any second copy of the answer arrive before the toasts are counted.
		box.idle(300);
		assertEquals(1, ShadowToast.shownToastCount() - toasts);
	}

	@Test
	public void carTabShowsVoltageEngineAndTheFunctionsTheBoxOffers() throws Exception {
		KeyBox box = box(1);
		// A voltage of 131 shows on the tab as 13.1.
		box.setVoltage(131);
		box.setSetting(4, 0); // no window rise
		box.setSetting(3, 255); // no trunk
		box.setSetting(2, 0); // no find, but the horn (sound_set) still finds the car
		loggedIn(PHONE, 1);
		// Stored before the screen opens. Start and stop below are pressed with no popup to
		// confirm.
		ACache.get(app()).put("dialog", false);
		MainActivity main = launch(MainActivity.class);
		TextView voltage = main.findViewById(R.id.voltage);
		assertTrue(box.await(() -> box.isAuthenticated() && voltage.getText().toString().equals("13.1"), 2 * LINK_MS));
		int[] on = { R.id.button_unlock, R.id.button_lock, R.id.button_find, R.id.button_down, R.id.button_start, R.id.button_stop };
		for (int id : on)
			assertTrue(main.findViewById(id).isEnabled());
		// Rise and trunk follow the box's settings; the other six buttons stay enabled.
		assertFalse(main.findViewById(R.id.button_rise).isEnabled());
		assertFalse(main.findViewById(R.id.button_trunk).isEnabled());

		View acc = main.findViewById(R.id.button_acc);
		assertFalse(lit(acc));
		// The ACC icon follows the engine: lit after start and dark after stop.
		click(main, R.id.button_start);
		assertTrue(box.await(() -> lit(acc), LINK_MS));
		click(main, R.id.button_stop);
		assertTrue(box.await(() -> !lit(acc), LINK_MS));
	}

	@Test
	public void watchdogDropsTheLinkWhenBluetoothIsTurnedOff() throws Exception {
		// The app started BleAutoService during setup. Robolectric only records started services,
		// so the test takes that intent and runs the service itself.
		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(BleAutoService.class.getName(), started.getComponent().getClassName());
		ServiceController<BleAutoService> watchdog = Robolectric.buildService(BleAutoService.class, started).create().startCommand(0, 1);
		try {
			KeyBox box = box(1);
			loggedIn(PHONE, 1);
			MainActivity main = launch(MainActivity.class);
			View link = main.findViewById(R.id.button_bleConnection);
			assertTrue(box.await(() -> box.isAuthenticated() && lit(link), LINK_MS));

			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
			assertTrue(box.await(() -> !box.isConnected() && !lit(link), LINK_MS));
		} finally {
			// Destroyed even when an assertion fails, so the service ends with the test.
			watchdog.destroy();
		}
	}

	@Test
	public void addACarFoundByItsAdvert() throws Exception {
		KeyBox box = box(2);
		loggedIn(PHONE, 0);
		MainActivity main = launch(MainActivity.class);
		VehicleManageActivity manage = carManage(main);
		click(manage, R.id.ble_add);
		BleAddActivity add = follow(BleAddActivity.class);
		// Once the add screen is open the box advertises, and the list must show exactly that one
		// box.
		box.advertise();
		ListView found = add.findViewById(R.id.blelist);
		// The row shows the box's bleMac read as hexadecimal and written in decimal; for example,
		// 00FF would show as 255.
		String id = String.valueOf(Long.parseLong(AppServer.state().devices.get(2).bleMac, 16));
		assertEquals(1, found.getAdapter().getCount());
		assertEquals(id, found.getAdapter().getItem(0));
		found.performItemClick(null, 0, 0);

		EditActivity edit = follow(EditActivity.class);
		type(edit, R.id.edit_carlogo, "京B54321");
		type(edit, R.id.edit_motologo, "LSVAB7654321");
		click(edit, R.id.edit_selectic);
		// Peeked rather than taken, so follow still finds the brand list. The same intent is
		// passed to receiveResult, because Robolectric does not hand a finished activity's result
		// back on its own.
		Intent asked = shadowOf(app()).peekNextStartedActivity();
		LogolistActivity logos = follow(LogolistActivity.class);
		AdapterView<?> brands = logos.findViewById(R.id.namelist);
		waitFor("brands", () -> brands.getAdapter() != null && brands.getAdapter().getCount() > 0);
		brands.performItemClick(null, 0, 0);
		// Delivers the brand picked on the list screen to the edit screen as its activity result.
		shadowOf(edit).receiveResult(asked, shadowOf(logos).getResultCode(), shadowOf(logos).getResultIntent());
		pass(2100);
		click(edit, R.id.edit_save);
		waitFor("saved", edit::isFinishing);

		assertEquals(PHONE, AppServer.state().devices.get(2).owner);
		// Coming back to the manage screen reloads its list, which must now hold the one new car
		// and its plate.
		comeBack(manage);
		AdapterView<?> cars = manage.findViewById(R.id.carlistv);
		waitFor("car list", () -> cars.getAdapter() != null && cars.getAdapter().getCount() == 1);
		TextView carno = cars.getAdapter().getView(0, null, cars).findViewById(R.id.carno);
		assertEquals("京B54321", carno.getText().toString());
	}

	// --- helpers: the car tab

	/** A command frame count on the box. */
	private static long commands(KeyBox box) {
		// Frames are hex strings, and those starting 0200 are the commands the tests count.
		return box.received().stream().filter(f -> f.startsWith("0200")).count();
	}

	/** The car tab's link and ACC icons are lit when linked / engine on. */
	private static boolean lit(View icon) {
		// Compares the resource the icon's background was created from with bt_icon_n.
		return shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.bt_icon_n;
	}
}
