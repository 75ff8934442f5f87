/*
 * Drives the mine tab's security, settings, gesture-lock and help screens under Robolectric
 * against the local server, each test starting from a fresh process and a newly registered user.
 * Tests move from screen to screen with Ui's follow, which launches the activity the app asked
 * for, so each step relies on the previous screen having requested the next one. The helpers at
 * the end draw patterns as touch events on the 3x3 lock view, flip switches and read screen state
 * back as short strings, so assertions can compare plain text.
 */
package com.rendavio;

import static com.rendavio.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.github.ihsg.patternlocker.PatternLockerView;
import com.utils.ACache;
import com.utils.AESUitls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import stubs.server.AppServer;

/** J7 change password, J23 app settings, J24 gesture lock, J25 help PDF: the mine tab's entries. */
@RunWith(RobolectricTestRunner.class)
public class SecurityAndSettingsTest {
	/**
	 * PHONE is registered again in every test, which works because fresh resets the server; PW is
	 * the password Session registers every user with.
	 */
	private static final String PHONE = "13800000021", PW = Session.PASSWORD;

	@Before
	public void fresh() throws Exception {
		// Clears the static app state left in this JVM and resets the server, so registering PHONE
		// again does not collide with an earlier test's account.
		Session.fresh();
		CtrApp.isLocked = false; // a static the host keeps from test to test; a new process starts unlocked
	}

	@Test
	public void changePasswordFromSecurity() throws Exception {
		MainActivity main = loggedIn();
		SafeActivity safe = fromMine(main, R.id.safe, SafeActivity.class);
		click(safe, R.id.safe_editpsd);
		// The edit-password entry opens ForgetpwdAct, and the reset flow on it is driven by the
		// helper AccountJobsTest shares.
		AccountJobsTest.resetPassword(follow(ForgetpwdAct.class), PHONE, "newpass9");

		// A direct login with the new password, encrypted as the app sends it; post fails the test
		// unless the server answers status 200, which proves the change reached the server.
		Session.post("user/login", null, "phone", PHONE, "passwd", AESUitls.getInstance().encryptData("newpass9"));
		// the app lock then takes the new password
		click(safe, R.id.safe_gesture);
		follow(AppLockActivity.class);
		// AppLockActivity asks for the account password in a dialog before it shows its settings,
		// and the dialog closing means the password was accepted.
		Dialog ask = dialog();
		((TextView) ask.findViewById(R.id.editText1)).setText("newpass9");
		click(ask.findViewById(R.id.popup_ok));
		assertFalse(ask.isShowing());
	}

	@Test
	public void settingsAreKeptWhenTheScreenOpensAgain() throws Exception {
		MainActivity main = loggedIn();
		SetActivity set = fromMine(main, R.id.setting, SetActivity.class);
		// states() reads the voice, shock and dialog switches in that order, and all three start
		// checked.
		assertEquals("on on on", states(set));
		toggle(set, R.id.set_voice);
		toggle(set, R.id.set_shock);
		click(set, R.id.time_backbtn);
		assertTrue(set.isFinishing());
		// Destroying this instance makes the second open read the values back from storage rather
		// than from the same activity.
		destroy(set);

		click(main, R.id.setting);
		assertEquals("off off on", states(follow(SetActivity.class)));
		// The switches are kept in ACache under the keys voice, vibrate and dialog; the set_shock
		// switch maps to vibrate.
		ACache cache = ACache.get(app());
		assertEquals(false, cache.getAsObject("voice"));
		assertEquals(false, cache.getAsObject("vibrate"));
		assertEquals(true, cache.getAsObject("dialog"));
	}

	@Test
	public void gestureLockIsSetAskedOnReturnAndTooManyErrorsLogOut() throws Exception {
		MainActivity main = loggedIn();
		click(fromMine(main, R.id.safe, SafeActivity.class), R.id.safe_gesture);
		AppLockActivity lock = follow(AppLockActivity.class);
		Dialog ask = dialog();
		// editText_parent is the row whose background turns into the error drawable after a wrong
		// password.
		View field = ask.findViewById(R.id.editText_parent);
		((TextView) ask.findViewById(R.id.editText1)).setText("wrong1");
		click(ask.findViewById(R.id.popup_ok));
		// A wrong password leaves the dialog open, so the user can try again.
		assertTrue(ask.isShowing());
		assertEquals(R.drawable.pressed_false_background_error, shadowOf(field.getBackground()).getCreatedFromResId());
		((TextView) ask.findViewById(R.id.editText1)).setText(PW);
		click(ask.findViewById(R.id.popup_ok));
		assertFalse(ask.isShowing());

		toggle(lock, R.id.toggle_switch);
		GestureSetAct set = follow(GestureSetAct.class);
		// Dots are numbered 0 to 8 row by row (see draw); three dots are below the four-dot
		// minimum, so the error row shows.
		draw(set, 0, 1, 2);
		assertEquals("密码过短，请输入至少四个点的密码", shownError(set));
		// A valid first pattern moves to the confirm step, whose prompt appears in pattern_text.
		draw(set, 0, 1, 2, 5);
		assertEquals("请再次绘制手势密码", ((TextView) set.findViewById(R.id.pattern_text)).getText().toString());
		// Drawing the same pattern again saves it: the "login" preferences get open_gesture and
		// the dot list in List.toString form, and CtrApp's static fields mirror both values.
		draw(set, 0, 1, 2, 5);
		assertEquals("设置手势密码成功", toast());
		assertTrue(set.isFinishing());
		SharedPreferences prefs = app().getSharedPreferences("login", 0);
		assertTrue(prefs.getBoolean("open_gesture", false));
		assertEquals("[0, 1, 2, 5]", prefs.getString("gesture", ""));
		assertTrue(CtrApp.Lockedflg);
		assertEquals("[0, 1, 2, 5]", CtrApp.gesturePass);
		// Robolectric does not carry results between activities launched separately, so
		// GestureSetAct's result is handed to the lock screen by hand, after which the lock screen
		// shows the gesture row.
		shadowOf(lock).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
		assertFalse(lock.isFinishing());
		assertEquals(View.VISIBLE, lock.findViewById(R.id.safe_gestureCipher).getVisibility());

		// moving between the app's own screens does not lock it; leaving the app does
		comeBack(lock);
		assertNull(nextIntent());
		// leaveAndComeBack reports the process as cached while the screen stops; on restart the
		// app starts GestureSetAct in mode 0 to check the pattern.
		leaveAndComeBack(lock);
		GestureSetAct gate = follow(GestureSetAct.class);
		assertEquals(0, gate.getIntent().getIntExtra("mode", -1));
		draw(gate, 0, 1, 2, 5);
		assertTrue(gate.isFinishing());
		assertFalse(CtrApp.isLocked);

		leaveAndComeBack(lock);
		gate = follow(GestureSetAct.class);
		// Five wrong patterns each show the error; after that even the right pattern is refused,
		// the gate stays open and the relogin dialog appears.
		for (int i = 0; i < 5; i++)
			draw(gate, 0, 4, 8, 7);
		assertEquals("密码错误，请重新输入", shownError(gate));
		draw(gate, 0, 1, 2, 5);
		assertFalse(gate.isFinishing());
		Dialog relogin = dialog();
		assertEquals("输入密码错误超过5次，请重新登录。", ((TextView) relogin.findViewById(R.id.popup_message01)).getText().toString());
		click(relogin.findViewById(R.id.popup_ok));
		MobilemodeActivity login = follow(MobilemodeActivity.class);
		// The login screen opens with FLAG_ACTIVITY_CLEAR_TASK, so earlier screens are dropped;
		// the token, the gesture flag and the lock flag are cleared with it.
		assertNotEquals(0, login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
		assertNull(app().token);
		assertEquals("", prefs.getString("token", null));
		assertFalse(prefs.getBoolean("open_gesture", true));
		assertFalse(CtrApp.Lockedflg);
	}

	@Test
	public void helpDownloadsThePdfShowsItAndDeletesItOnLeaving() throws Exception {
		MainActivity main = loggedIn();
		HelpActivity help = fromMine(main, R.id.help, HelpActivity.class);
		// the first time the screen asks for storage, and the user allows it
		ShadowActivity.PermissionsRequest asked = shadowOf(help).getLastRequestedPermission();
		shadowOf(app()).grantPermissions(asked.requestedPermissions);
		help.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		File pdf = new File(help.getFilesDir(), "AOD_Smart.pdf");
		WebView page = help.findViewById(R.id.locwebView);
		// The download runs on another thread, and waitFor keeps idling the main looper until the
		// viewer page is loaded.
		waitFor("the viewer", () -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("file:///android_asset/show_pdf.html?" + pdf.getPath(), shadowOf(page).getLastLoadedUrl());
		// The saved file must hold exactly the bytes the server serves at that path.
		assertArrayEquals(new URL(app().h5url + "res/AOD_Smart.pdf").openStream().readAllBytes(), Files.readAllBytes(pdf.toPath()));
		click(help, R.id.bt_return);
		destroy(help);
		assertFalse(pdf.exists());

		// With the server stopped the download fails: the failure toast shows and the web view
		// loads nothing. The finally block restarts the server so later tests find it running.
		AppServer.stop();
		try {
			click(main, R.id.help);
			HelpActivity failed = follow(HelpActivity.class);
			waitFor("the failure", () -> failed.getString(R.string.help_file_faile).equals(toast()));
			assertNull(shadowOf((WebView) failed.findViewById(R.id.locwebView)).getLastLoadedUrl());
		} finally {
			AppServer.start();
		}
	}

	// --- helpers: the session, the pattern view, the screens' states

	/** A logged-in user (the session kept as the login screen keeps it) on the main screen. */
	private static MainActivity loggedIn() throws Exception {
		// devid 0 means the user binds no device.
		Session.loggedIn(PHONE, 0);
		return launch(MainActivity.class);
	}

	/** A finger goes down on the first dot, over the others in turn, and up. */
	private static void draw(Activity a, int... dots) {
		PatternLockerView v = a.findViewById(R.id.pattern_lock_view);
		// Views here may never be laid out, leaving width 0; laying it out at 300x300 gives each
		// dot a 100-pixel cell.
		if (v.getWidth() == 0)
			v.layout(0, 0, 300, 300);
		long t = SystemClock.uptimeMillis();
		// The loop sends dots.length + 1 events: DOWN on the first dot, MOVE to each later dot,
		// and UP on the last dot, whose index is clamped. For dots 0, 1, 2, 5 that is DOWN@0,
		// MOVE@1, MOVE@2, MOVE@5, UP@5.
		for (int i = 0; i <= dots.length; i++) {
			int d = dots[Math.min(i, dots.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Dot d sits at column d % 3 and row d / 3, and the +0.5 puts the touch at the centre
			// of its cell: dot 5 on 300x300 is at (250, 150). Events are 20 ms apart.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action,
					v.getWidth() * (d % 3 + 0.5f) / 3, v.getHeight() * (d / 3 + 0.5f) / 3, 0));
		}
		// Runs what the view posted, so the screen's answer is visible to the next assertion.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A tap on a switch: it flips (a ToggleButton has no click listener to report it). */
	private static void toggle(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String shownError(Activity a) {
		TextView error = a.findViewById(R.id.pattern_text_error);
		// Returns null while the error row is hidden, so an assertion can tell "no error" apart
		// from an error text.
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
	}

	private static String states(SetActivity set) {
		return on(set, R.id.set_voice) + " " + on(set, R.id.set_shock) + " " + on(set, R.id.set_dialog);
	}

	private static String on(Activity a, int id) {
		return ((ToggleButton) a.findViewById(id)).isChecked() ? "on" : "off";
	}
}
