/*
 * Test helpers that play both the user and the host: clicking, typing, reading toasts and dialogs,
 * plus what a device would do on its own, such as running the main looper, launching the
 * activities the app asks for and moving them through their lifecycle. launch keeps each
 * activity's controller in a weak map, and comeBack, leaveAndComeBack and destroy look it up
 * there, so they work only on activities started by launch or follow. Clock helpers mix app time
 * with short real sleeps, so network threads answering in real time get their turn.
 */
package com.rendavio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.utils.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/** What a user does on the screens, and the host's part: running the main looper and starting the activities asked for. */
public final class Ui {
	private Ui() {
	}

	public static CtrApp app() {
		return (CtrApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper for a while in app time, letting network threads answer in between. */
	public static void pass(long millis) {
		// The clock moves in 50 ms steps: pass(100) runs two steps, each advancing the app clock
		// 50 ms and sleeping 5 ms of real time.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(5);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// The limit is 15 s of real time; each round advances the app clock 50 ms and sleeps 10 ms
		// of real time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			sleep(10);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupted sleep is rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A fresh process for the app's static memory that tests share in one JVM: the click guard
	 * (CommonUtils.isFastClick) forgets the last click, whose time came from an earlier test's clock.
	 * And view animations advance only as the screen draws, as on a phone: the app's endless
	 * loading spinners would otherwise run Robolectric's frames (and clock) forever. And the
	 * LocalBroadcastManager bound to an earlier test's application (with its screens' receivers)
	 * goes: the app's pushes and kicks reach this test's screens and start this test's activities.
	 */
	public static void freshProcess() {
		ShadowView.setUseRealViewAnimations(true);
		try {
			Field clicked = CommonUtils.class.getDeclaredField("clicked");
			clicked.setAccessible(true);
			clicked.setBoolean(null, false);
			Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
			lbm.setAccessible(true);
			lbm.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * Weak keys let finished activities be collected between tests; an activity not launched here
	 * has no entry, so the lifecycle helpers below throw a NullPointerException on it.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new WeakHashMap<>();

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the screen is showing when
		// it is returned.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(controller.get(), controller);
		// Runs what the activity posted during its start before the caller looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The user is back on a screen that another one covered: it pauses and resumes. */
	public static void comeBack(Activity activity) {
		controllers.get(activity).pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user leaves the app from this screen (Home) and opens it again: it stops while the app is in the background, then restarts. */
	public static void leaveAndComeBack(Activity activity) {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// The current list is copied so it can be put back once the stop has been seen.
		List<ActivityManager.RunningAppProcessInfo> foreground = new ArrayList<>(am.getRunningAppProcesses());
		ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
		away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// During the stop the app sees its own process as cached, as after Home; the list is
		// restored before the restart, so the app sees itself in the foreground again.
		shadowOf(am).setProcesses(Collections.singletonList(away));
		controllers.get(activity).pause().stop();
		shadowOf(am).setProcesses(foreground);
		controllers.get(activity).restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finished screen goes away: the host stops and destroys it. */
	public static void destroy(Activity activity) {
		controllers.get(activity).pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app asked for, or null. */
	public static Intent nextIntent() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits for the app to start an activity of that class, and starts it. Other requests on the way are dropped. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Class<T> cls) {
		Intent[] found = new Intent[1];
		// Each poll drains the started activities, dropping any that do not match; the one-element
		// array carries the match out of the lambda.
		waitFor(cls.getSimpleName(), () -> {
			Intent i;
			while ((i = nextIntent()) != null)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
					return true;
				}
			return false;
		});
		return launch(cls, found[0]);
	}

	public static void click(View root, int id) {
		click(root.findViewById(id));
	}

	public static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	public static void click(View view) {
		// performClick returns false when no listener handles the click, and the test fails there
		// instead of going on silently.
		if (!view.performClick())
			fail("nothing handles a click on " + view);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String toast() {
		// Idles first, so toasts posted by handlers are shown before the latest one is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	public static Dialog dialog() {
		// This can be a dialog that was already dismissed, or null if none was shown, so callers
		// check it.
		return ShadowDialog.getLatestDialog();
	}

	/** The visible texts of a view tree, one line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString().trim();
	}

	private static void collect(View view, StringBuilder sb) {
		// Skips hidden subtrees and empty texts; each text is followed by " | ", and trim removes
		// the trailing space.
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append(" | ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	/** Mine tab, then one of its items, and the screen that item opens. */
	public static <T extends Activity> T fromMine(MainActivity main, int item, Class<T> cls) {
		click(main, R.id.mine);
		click(main, item);
		return follow(cls);
	}

	/** Mine tab, then car management, its list loaded. */
	public static VehicleManageActivity carManage(MainActivity main) {
		VehicleManageActivity manage = fromMine(main, R.id.car_manage, VehicleManageActivity.class);
		AdapterView<?> list = manage.findViewById(R.id.carlistv);
		// The adapter is set only once the car list has loaded, so this waits for that load.
		waitFor("car list", () -> list.getAdapter() != null);
		return manage;
	}
}
