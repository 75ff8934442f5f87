package com.rendavio;

import static com.rendavio.Session.*;
import static com.rendavio.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import stubs.server.AppServer;
import stubs.server.State;

/** J11 car sync, J12 pick the car, J17 car list, J18 edit a car, J19 add a car, J22 test car, J26 app update, J28 recharge. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {
	private static final String PHONE = "13800000011";

	@Before
	public void phoneAndServer() {
		Session.fresh();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
	}

	@Test
	public void addCarByQrWithPlateVinAndBrand() throws Exception {
		loggedIn(PHONE, 0);
		MainActivity main = launch(MainActivity.class);
		VehicleManageActivity manage = carManage(main);
		click(manage, R.id.qrcode_add);
		ScanAddActivity scan = follow(ScanAddActivity.class);
		click(scan, R.id.enter_ok);
		assertEquals("设备编号不能为空", toast());
		click(scan, R.id.qcode_scan);
		Intent capture = nextIntent();
		assertEquals(MipcaActivityCapture.class.getName(), capture.getComponent().getClassName());
		shadowOf(scan).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("result", "AOD2024000001"));
		click(scan, R.id.enter_ok);

		EditActivity edit = follow(EditActivity.class);
		type(edit, R.id.edit_carlogo, "京A12345");
		type(edit, R.id.edit_motologo, "LSVAB1234567");
		click(edit, R.id.edit_save);
		assertEquals(edit.getString(R.string.noempty), toast());
		pickBrand(edit, "宝", "宝马");
		type(edit, R.id.edit_carlogo, "");
		click(edit, R.id.edit_save);
		assertEquals(edit.getString(R.string.noempty), toast());
		type(edit, R.id.edit_carlogo, "京A12345");
		click(edit, R.id.edit_save);
		waitFor("saved", edit::isFinishing);
		assertEquals("保存成功", toast());

		comeBack(main);
		manage = carManage(main);
		assertEquals("京A12345", rowText(manage, 0, R.id.carno));
		State.Device d = AppServer.state().devices.get(1);
		assertEquals(PHONE, d.owner);
		assertEquals("LSVAB1234567", d.vin);
		assertEquals(2, d.logoId);
	}

	@Test
	public void carListShowsEveryCarAndSelectsOnlyAnActivatedOne() throws Exception {
		loggedIn(PHONE, 0);
		bind(PHONE, 1, "京A11111");
		bind(PHONE, 2, "京B22222");
		lend("13800000099", 3, "沪C33333", PHONE);
		MainActivity main = launch(MainActivity.class);
		waitFor("car tab", () -> "京A11111".equals(carnoText(main)));
		VehicleManageActivity manage = carManage(main);
		AdapterView<?> list = manage.findViewById(R.id.carlistv);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("京B22222", rowText(manage, 1, R.id.carno));
		assertEquals("沪C33333", rowText(manage, 2, R.id.carno));
		assertEquals(View.VISIBLE, row(manage, 2).findViewById(R.id.activate).getVisibility());

		list.performItemClick(null, 2, 0);
		assertEquals(manage.getString(R.string.car_activate_tips), toast());
		assertEquals(1, app().devid);
		list.performItemClick(null, 1, 0);
		waitFor("selected", manage::isFinishing);
		assertEquals(manage.getString(R.string.select_car_succes), toast());
		assertEquals(2, app().devid);
		assertEquals("AOD2024000002", app().sn);
		SharedPreferences saved = app().getSharedPreferences("login", 0);
		assertEquals(2, saved.getInt("devid", 0));
		assertEquals("京B22222", saved.getString("carno", ""));
		comeBack(main);
		assertEquals("京B22222", carnoText(main));
	}

	@Test
	public void editChangesPlateAndBrandInTheListAndTheCarTab() throws Exception {
		loggedIn(PHONE, 0);
		bind(PHONE, 1, "京A11111");
		MainActivity main = launch(MainActivity.class);
		waitFor("car tab", () -> "京A11111".equals(carnoText(main)));
		VehicleManageActivity manage = carManage(main);
		click(row(manage, 0), R.id.change);
		EditActivity edit = follow(EditActivity.class);
		waitFor("car info", () -> "京A11111".equals(((TextView) edit.findViewById(R.id.edit_carlogo)).getText().toString()));
		assertEquals("奥迪", ((TextView) edit.findViewById(R.id.imagecar)).getText().toString());
		type(edit, R.id.edit_carlogo, "京A99999");
		pickBrand(edit, "丰", "丰田");
		click(edit, R.id.edit_save);
		waitFor("saved", edit::isFinishing);

		comeBack(manage);
		waitFor("list", () -> "京A99999".equals(rowText(manage, 0, R.id.carno)));
		assertEquals(7, AppServer.state().devices.get(1).logoId);
		comeBack(main);
		waitFor("car tab", () -> "京A99999".equals(carnoText(main)));
	}

	@Test
	public void carTabPopupPicksTheActiveCar() throws Exception {
		Session.bluetoothPhone();
		loggedIn(PHONE, 0);
		bind(PHONE, 1, "京A11111");
		bind(PHONE, 2, "京B22222");
		MainActivity main = launch(MainActivity.class);
		waitFor("car tab", () -> "京A11111".equals(carnoText(main)));
		click(main, R.id.change_device);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		AdapterView<?> cars = popup.getContentView().findViewById(R.id.listview);
		waitFor("cars", () -> cars.getAdapter().getCount() == 2);
		View current = cars.getAdapter().getView(0, null, cars);
		TextView other = cars.getAdapter().getView(1, current, cars).findViewById(R.id.text); // the row scrolled out is drawn again
		assertEquals(main.getResources().getColor(R.color.title_text_color), other.getCurrentTextColor());
		cars.performItemClick(null, 1, 1);
		waitFor("picked", () -> "京B22222".equals(carnoText(main)));
		assertEquals(2, app().devid);
		assertEquals(2, AppServer.state().accounts.get(PHONE).devid);

		// the user picks the first car again and leaves before the car tab has heard back
		pass(600);
		click(main, R.id.change_device);
		AdapterView<?> again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
		waitFor("cars", () -> again.getAdapter().getCount() == 2);
		again.performItemClick(null, 0, 0);
		destroy(main);
		waitFor("picked", () -> app().devid == 1);
		pass(1600);
		AccountJobsTest.realTime(1000); // the car tab's sync answers
	}

	@Test
	public void carSyncRemindsOfServiceEndingAndEnded() throws Exception {
		loggedIn(PHONE, 0);
		bind(PHONE, 1, "京A11111");
		MainActivity main = launch(MainActivity.class);
		waitFor("car tab", () -> "京A11111".equals(carnoText(main)));
		assertNull(dialogText());

		current(PHONE, bind(PHONE, 3, "京C33333"));
		comeBack(main);
		waitFor("car tab", () -> "京C33333".equals(carnoText(main)));
		assertEquals("您的设备已经超过使用期，请充值使用", dialogText());
		click(dialog().findViewById(R.id.popup_ok));
		follow(OnlineActivity.class);

		current(PHONE, bind(PHONE, 2, "京B22222"));
		comeBack(main);
		waitFor("car tab", () -> "京B22222".equals(carnoText(main)));
		assertEquals("离到期还有10天，为了不影响您的使用，请及时充值", dialogText());
		click(dialog().findViewById(R.id.popup_ok));
		follow(OnlineActivity.class);
	}

	@Test
	public void rechargePageWithoutWalletAppThenPageSaysOk() throws Exception {
		loggedIn(PHONE, 0);
		bind(PHONE, 1, "京A11111");
		MainActivity main = launch(MainActivity.class);
		waitFor("car tab", () -> "京A11111".equals(carnoText(main)));
		click(main, R.id.mine);
		assertEquals(View.GONE, main.findViewById(R.id.scan_test).getVisibility());
		click(main, R.id.car_set); // this phone has no Bluetooth service
		assertEquals("蓝牙未连接", toast());
		click(main, R.id.debug);
		assertEquals("蓝牙未连接", toast());
		click(main, R.id.pay);
		OnlineActivity online = follow(OnlineActivity.class);
		WebView page = online.findViewById(R.id.locwebView);
		assertEquals(app().h5url + "recharge_aodsmart.html?token=" + app().token + "&devid=1", shadowOf(page).getLastLoadedUrl());

		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?prepayid=stub&devid=1"));
		assertEquals("请先安装微信！", toast());
		((OnlineActivity.JavaScriptMethods) shadowOf(page).getJavascriptInterface("js_invoke")).showToast("ok");
		assertEquals("ok", toast());
		pass(1100);
		assertTrue(online.isFinishing());

		// back from the test car by the system key: the own car is asked for again, and the network
		// fails after the user has left
		AppServer.stop();
		try {
			AccountJobsTest.shown(main).onActivityResult(2, Activity.RESULT_CANCELED, null);
			destroy(main);
			waitFor("the failure", () -> main.getString(R.string.netword_error).equals(toast()));
		} finally {
			AppServer.start();
		}
	}

	@Test
	public void testCarByTypedSnThenBackToTheOwnCar() throws Exception {
		String tester = AppServer.state().testPhones.get(0);
		loggedIn(tester, 0);
		bind(tester, 1, "京A11111");
		MainActivity main = launch(MainActivity.class);
		waitFor("test auth", () -> app().test_auth);
		ScanCarAct scan = fromMine(main, R.id.scan_test, ScanCarAct.class);
		click(scan, R.id.enter_ok);
		assertEquals("设备编号不能为空", toast());
		type(scan, R.id.car_sn, "AODTEST000001");
		click(scan, R.id.enter_ok);
		waitFor("success", () -> dialog() != null && dialog().isShowing());
		assertEquals("扫描测试车辆成功，请返回", dialogText());
		assertEquals(4, app().devid);
		assertEquals(0, app().user_role);
		click(dialog().findViewById(R.id.popup_ok));
		assertTrue(scan.isFinishing());
		comeBack(main);
		waitFor("test car", () -> "AODTEST000001".equals(carnoText(main)));

		ScanCarAct again = fromMine(main, R.id.scan_test, ScanCarAct.class);
		click(again, R.id.time_backbtn);
		waitFor("back", again::isFinishing);
		comeBack(main);
		waitFor("own car", () -> "京A11111".equals(carnoText(main)));
		assertEquals(1, app().devid);
		assertEquals(1, app().user_role);
	}

	@Test
	public void appUpdateOffersTheDownloadPageOnlyForANewerVersion() throws Exception {
		loggedIn(PHONE, 0);
		MainActivity main = launch(MainActivity.class);
		UpdateActivity update = fromMine(main, R.id.update, UpdateActivity.class);
		click(update, R.id.update_app);
		waitFor("new version", () -> "检测到有新版本：1.0.1\n是否进行更新？".equals(dialogText()));
		click(dialog().findViewById(R.id.popup_ok));
		Intent browse = nextIntent();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(app().h5url + "download_aodsmart.html", browse.getDataString());

		AppServer.state().appVersion = update.getPackageManager().getPackageInfo(update.getPackageName(), 0).versionName;
		click(update, R.id.update_app);
		waitFor("latest", () -> "当前已是最新版本".equals(toast()));
	}

	// --- helpers: the session, the server's state, the screens on the way

	/** Binds a seeded device to the phone's account with a plate, a VIN and a brand (the first one bound is its current car). */
	private static int bind(String phone, int devid, String plate) {
		State s = AppServer.state();
		synchronized (s) {
			State.Device d = s.devices.get(devid);
			d.owner = phone;
			d.carno = plate;
			d.vin = "LSVAB000000" + devid;
			d.logoId = 1;
			if (s.accounts.get(phone).devid == 0)
				s.accounts.get(phone).devid = devid;
		}
		return devid;
	}

	/** The server makes that car the account's current one (as if picked on another phone). */
	private static void current(String phone, int devid) {
		State s = AppServer.state();
		synchronized (s) {
			s.accounts.get(phone).devid = devid;
		}
	}

	/** The owner lends a Bluetooth key for the device to the phone, not activated yet. */
	private static void lend(String owner, int devid, String plate, String phone) {
		State s = AppServer.state();
		synchronized (s) {
			s.devices.get(devid).owner = owner;
			s.devices.get(devid).carno = plate;
			State.Lend l = new State.Lend();
			l.lendid = 50;
			l.devid = devid;
			l.keyType = 2;
			l.phone = phone;
			l.keyId = "1A2B";
			l.remark = "";
			l.createTime = System.currentTimeMillis() / 1000;
			l.endTime = l.createTime + 86400;
			s.lends.put(l.lendid, l);
		}
	}

	private static String carnoText(MainActivity main) {
		return ((TextView) main.findViewById(R.id.carno_text)).getText().toString();
	}

	private static String dialogText() {
		TextView message = dialog() == null || !dialog().isShowing() ? null : dialog().findViewById(R.id.popup_message01);
		return message == null ? null : message.getText().toString();
	}

	/** A row of the car list as its adapter draws it. */
	private static View row(Activity a, int row) {
		AdapterView<?> list = a.findViewById(R.id.carlistv);
		return list.getAdapter().getView(row, null, list);
	}

	private static String rowText(Activity a, int row, int id) {
		return ((TextView) row(a, row).findViewById(id)).getText().toString();
	}

	/** The brand list: search by keyword, tap the one brand found; its answer goes back to the edit screen. */
	private static void pickBrand(EditActivity edit, String keyword, String brand) {
		click(edit, R.id.edit_selectic);
		Intent asked = shadowOf(app()).peekNextStartedActivity();
		LogolistActivity logos = follow(LogolistActivity.class);
		type(logos, R.id.searchedit, keyword);
		AdapterView<?> names = logos.findViewById(R.id.namelist);
		waitFor("brands", () -> names.getAdapter() != null && names.getAdapter().getCount() == 1);
		names.performItemClick(null, 0, 0);
		assertTrue(logos.isFinishing());
		shadowOf(edit).receiveResult(asked, shadowOf(logos).getResultCode(), shadowOf(logos).getResultIntent());
		assertEquals(brand, ((TextView) edit.findViewById(R.id.imagecar)).getText().toString());
	}
}
