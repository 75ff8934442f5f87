/*
 * Runs the account screens as a user would, on a Robolectric phone reset before every test,
 * against app and push servers whose state the assertions read directly. The tests register with
 * an SMS code, log in and restart, reset a password, get kicked by a second login, switch tabs and
 * log out, and watch the keep-alive follow the network. The static helpers at the end type into
 * and press the login screen, rebuild the session from saved prefs, drain the started-activity
 * queue, find the visible fragment, and move the network and real time on.
 */
package com.rendavio;

import static com.rendavio.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.utils.AESUitls;

import org.java_websocket.client.WebSocketClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.AppServer;
import stubs.server.PushServer;

/** J3 log in, J4 restart with the saved session, J5 register, J6 reset the password, J8 kicked, J9 log out, J10 tabs and keep-alive. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * PW is the password Session holds, so logins below that use it match accounts made through
	 * Session.register.
	 */
	static final String PHONE = "13800000001", PW = Session.PASSWORD;

	@Before
	public void fresh() {
		// Resets the shared session state through Session before each test, so no test sees
		// another's accounts, prefs or started activities.
		Session.fresh();
		Session.bluetoothPhone();
	}

	@Test
	public void registerWithAnSmsCode() {
		MobilemodeActivity login = launch(MobilemodeActivity.class);
		click(login, R.id.mobilemode_register);
		RegisterActivity reg = follow(RegisterActivity.class);
		type(reg, R.id.mobilemode_mobileInput, PHONE);
		Button codeButton = reg.findViewById(R.id.register_codebtain);
		click(codeButton);
		// The request button stays unclickable during the countdown; one second later it reads 119
		// in front of its label.
		waitFor("the code", () -> reg.getString(R.string.register_get_code_seccese).equals(toast()));
		assertFalse(codeButton.isClickable());
		pass(1000);
		assertEquals("119" + reg.getString(R.string.register_get_code), codeButton.getText().toString());

		String code = AppServer.lastCode(PHONE);
		type(reg, R.id.mobilemode_passwordInput, PW);
		type(reg, R.id.mobilemode_againInput, PW);
		// A code that is always wrong: the real one plus one, wrapped to six digits, so 123456
		// becomes 123457 and 999999 becomes 000000.
		type(reg, R.id.register_codeInput, String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		click(reg, R.id.register_ok);
		waitFor("the refusal", () -> "验证码错误或已过期".equals(toast()));
		assertFalse(reg.isFinishing());

		// Lets 2.1 s of clock pass before the same screen is pressed again, as every repeated
		// press in these tests does.
		pass(2100);
		type(reg, R.id.register_codeInput, code);
		click(reg, R.id.register_ok);
		waitFor("the account", () -> "注册成功".equals(toast()));
		assertTrue(reg.isFinishing());
		assertFalse(login.isFinishing());
		// The server holds the password as AESUitls encrypts it, not the plain text.
		assertEquals(AESUitls.getInstance().encryptData(PW), AppServer.state().accounts.get(PHONE).passwd);
	}

	@Test
	public void logInIsRememberedAndARestartGoesStraightIn() throws Exception {
		Session.register(PHONE);
		MobilemodeActivity login = launch(MobilemodeActivity.class);
		// The terms box is ticked before every login in these tests.
		click(login, R.id.mobilemode_checkExplain);
		submit(login, PHONE, "wrong1");
		waitFor("the refusal", () -> "密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		// asked drains the started-activity queue, so the refused login must have started no
		// MainActivity.
		assertFalse(asked(MainActivity.class));

		pass(2100);
		submit(login, PHONE, PW);
		MainActivity main = follow(MainActivity.class);
		assertTrue(login.isFinishing());
		assertEquals(R.id.car, ((BottomNavigationView) main.findViewById(R.id.bnv1)).getSelectedItemId());
		assertTrue(shown(main) instanceof MycarFragment);
		assertEquals(PHONE, prefs().getString("username", ""));
		// Every saved pref is scanned as one string, so the password text must not appear under
		// any key.
		assertFalse("the password text is not kept", prefs().getAll().toString().contains(PW));

		// On a restart with a saved session, the login screen fills in the phone and goes on to
		// MainActivity by itself, using the token read back from the prefs.
		restart();
		MobilemodeActivity again = launch(MobilemodeActivity.class);
		assertEquals(PHONE, ((EditText) again.findViewById(R.id.mobilemode_mobileInput)).getText().toString());
		follow(MainActivity.class);
		assertEquals(AppServer.state().accounts.get(PHONE).token, app().token);

		// the server has dropped the session meanwhile: the first sync gets a 401 and its message is shown
		synchronized (AppServer.state()) {
			// With every server token gone, the token saved on the phone is unknown to the server
			// at the next restart.
			AppServer.state().tokens.clear();
		}
		restart();
		launch(MobilemodeActivity.class);
		follow(MainActivity.class);
		ExpireDialog expired = follow(ExpireDialog.class);
		assertEquals("登录已失效，请重新登录", ((TextView) expired.findViewById(R.id.popup_message01)).getText().toString());
	}

	@Test
	public void forgottenPasswordIsReset() throws Exception {
		Session.register(PHONE);
		MobilemodeActivity login = launch(MobilemodeActivity.class);
		click(login, R.id.mobilemode_btnpassword);
		// follow picks up the reset screen the button started, and resetPassword carries it
		// through with newpass2.
		resetPassword(follow(ForgetpwdAct.class), PHONE, "newpass2");

		pass(2100);
		click(login, R.id.mobilemode_checkExplain);
		// The old password is now refused, and only newpass2 logs in.
		submit(login, PHONE, PW);
		waitFor("the refusal", () -> "密码错误".equals(toast()));
		pass(2100);
		submit(login, PHONE, "newpass2");
		follow(MainActivity.class);
	}

	@Test
	public void anotherDeviceLoggingInKicksThisOne() throws Exception {
		Session.register(PHONE);
		logIn(PHONE, PW);
		String token = app().token;
		// Waits until the push server has heard this token, so the push channel is up before the
		// second login.
		waitFor("the push channel", () -> PushServer.heard(token) > 0);

		// A second login for the same phone sent straight to the server, with no token and the
		// encrypted password, as another device would send it.
		Session.post("user/login", null, "phone", PHONE, "passwd", AESUitls.getInstance().encryptData(PW));
		ExpireDialog kicked = follow(ExpireDialog.class);
		assertEquals("登录已过期或账号已在其他设备登录，请重新登录",
				((TextView) kicked.findViewById(R.id.popup_message01)).getText().toString());
		click(kicked, R.id.popup_ok);
		MobilemodeActivity login = follow(MobilemodeActivity.class);
		// The login screen is started with FLAG_ACTIVITY_CLEAR_TASK, so the screens under it are
		// dropped.
		assertNotEquals(0, login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The token pref is overwritten with an empty string rather than removed; a removed key
		// would read as the null default.
		assertEquals("", prefs().getString("token", null));
		assertNull(app().token);
	}

	@Test
	public void tabsSwitchAndExitLogsOut() throws Exception {
		Session.register(PHONE);
		MainActivity main = logIn(PHONE, PW);
		// Kept before the logout so the socket this session used can be checked for closing at the
		// end.
		WebSocketClient socket = app().mSocketClient;
		click(main, R.id.mine);
		MineFragment mine = (MineFragment) shown(main);
		assertEquals(PHONE, ((TextView) mine.getView().findViewById(R.id.mobile)).getText().toString());
		click(main, R.id.car);
		assertTrue(shown(main) instanceof MycarFragment);
		// the phone turns on the mine tab: the screen is made again with its car tab, no old tabs under it
		ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
		click(turned.get(), R.id.mine);
		// After the recreate on the mine tab, the fragment manager must hold exactly one fragment.
		assertEquals(1, turned.recreate().get().getFragmentManager().getFragments().size());
		turned.pause().stop().destroy();

		click(main, R.id.mine);
		click(mine.getView(), R.id.exit);
		// Confirms the exit in the app's popup.
		click(dialog().findViewById(R.id.popup_ok));
		MobilemodeActivity login = follow(MobilemodeActivity.class);
		assertNotEquals(0, login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertEquals("", prefs().getString("token", null));
		assertNull(app().token);
		waitFor("the socket to close", socket::isClosed);
		// a close-all with no text closes the screens
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.cxx.3300kt.LOCAL_BROADCAST").putExtra("closeAll", 1));
		// Runs the main looper so the local broadcast reaches its receivers before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void keepAliveSendsTheTokenOnlyWithANetwork() throws Exception {
		Session.register(PHONE);
		MainActivity main = logIn(PHONE, PW);
		String token = app().token;
		waitFor("the push channel", () -> PushServer.heard(token) > 0);
		// Lets 1.5 s of real time pass, then takes the push server's count for this token as the
		// baseline.
		realTime(1500);
		int heard = PushServer.heard(token);

		network(false);
		assertEquals(0, app().networkavailable);
		assertEquals(main.getString(R.string.no_network), toast());
		// During 8.5 s of real time offline, the count must stay at the baseline.
		realTime(8500);
		assertEquals("sent without a network", heard, PushServer.heard(token));

		network(true);
		assertEquals(1, app().networkavailable);
		// Once the network is back, the count must rise past the baseline.
		waitFor("the keep-alive", () -> PushServer.heard(token) > heard);
	}

	/** The reset screen: a code for the phone, the new password twice, OK. */
	static void resetPassword(ForgetpwdAct reset, String phone, String pw) {
		type(reset, R.id.mobilemode_mobileInput, phone);
		click(reset, R.id.register_codebtain);
		waitFor("the code", () -> reset.getString(R.string.register_get_code_seccese).equals(toast()));
		type(reset, R.id.mobilemode_passwordInput, pw);
		type(reset, R.id.mobilemode_againInput, pw);
		// The code is read from the server's record for the phone, where the user would read it
		// from the SMS.
		type(reset, R.id.register_codeInput, AppServer.lastCode(phone));
		click(reset, R.id.register_ok);
		waitFor("the reset", () -> "重置密码成功".equals(toast()));
		assertTrue(reset.isFinishing());
	}

	static void submit(MobilemodeActivity login, String phone, String pw) {
		type(login, R.id.mobilemode_mobileInput, phone);
		type(login, R.id.mobilemode_passwordInput, pw);
		click(login, R.id.mobilemode_login);
	}

	static MainActivity logIn(String phone, String pw) {
		// Launches the login screen, ticks the box, submits, and returns the MainActivity the
		// login starts.
		MobilemodeActivity login = launch(MobilemodeActivity.class);
		click(login, R.id.mobilemode_checkExplain);
		submit(login, phone, pw);
		return follow(MainActivity.class);
	}

	/** What a new start of the process restores: CtrApp.onCreate reads the session back from the prefs. */
	static void restart() {
		// Clearing these first means any token seen afterwards was restored from the saved prefs,
		// not left over in memory.
		app().token = null;
		app().clientmobile = null;
		app().onCreate();
	}

	/** Whether the app has asked for an activity of that class (the requests are used up). */
	static boolean asked(Class<?> cls) {
		// Takes started intents one by one and stops at the first of the class, so later ones stay
		// queued; intents without a component never match.
		for (Intent i; (i = nextIntent()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
				return true;
		return false;
	}

	static SharedPreferences prefs() {
		return app().getSharedPreferences("login", 0);
	}

	static Fragment shown(MainActivity main) {
		// Returns the first fragment that is not hidden, taken as the tab on screen; returns null
		// if every fragment is hidden or there are none.
		for (Fragment f : main.getFragmentManager().getFragments())
			if (!f.isHidden())
				return f;
		return null;
	}

	/** The phone loses or gets back its network, and says so. */
	static void network(boolean up) {
		// Builds a Wi-Fi network info that is connected and available when up is true, and
		// disconnected and unavailable otherwise.
		NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, up, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(info);
		// The connectivity broadcast makes the app read the active network again. Idling the main
		// looper delivers it before the caller checks networkavailable.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real time pass (the keep-alive runs on its own timer), running the main looper meanwhile. */
	static void realTime(long millis) {
		// Uses the wall clock rather than the scheduler's, and idles the looper every 20 ms so
		// that work the timer posts gets run.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}
}
