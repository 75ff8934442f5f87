/*
 * Runs the app for a person to watch rather than to assert: it starts the server, a Bluetooth
 * phone and one KeyBox per server device, launches the splash, and prints the visible texts of
 * each screen. Taps come from the taps system property and are matched by text against whatever is
 * on top. show is the host loop: it lets time pass with the boxes advertising, then launches every
 * activity the app requested, and the last one launched becomes the current screen.
 */
package com.rendavio;

import static com.rendavio.Ui.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.car.KeyBox;
import stubs.server.AppServer;

/**
 * The start: the host's part. Runs the server replacement and, in range of the phone, a key-box
 * stand-in for each of its devices, launches the app from its launcher activity and prints what
 * each screen shows. -Dtaps="text;text" taps the visible views with
 * those texts in turn, as a user would. Run it with: mvn -q test -Dtest=StartApp -Dtaps=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private Activity screen;
	private final List<KeyBox> boxes = new ArrayList<>();

	@Test
	public void start() {
		AppServer.start();
		Session.bluetoothPhone();
		// One box per server device, all advertising in range from the start.
		for (int devid : AppServer.state().devices.keySet())
			boxes.add(Session.box(devid));
		screen = launch(SplashScreen.class);
		show();
		// With no taps set, split gives a single empty string, which is skipped.
		for (String text : System.getProperty("taps", "").split(";")) {
			if (text.isEmpty())
				continue;
			View view = find(top(), text);
			System.out.println("TAP> " + text + (view == null ? " (not on the screen)" : ""));
			// A text that is not on the screen ends the run, since later taps would be aimed at
			// the wrong screen.
			if (view == null)
				break;
			click(view);
			show();
		}
	}

	/** Lets the app run a little, starts the activity it asked for, and prints the screen on top. */
	private void show() {
		// 25 rounds of 100 ms, with every box advertising in each round, so a scan running in the
		// app can find them.
		for (int t = 0; t < 2500; t += 100) {
			boxes.forEach(KeyBox::advertise);
			pass(100);
		}
		Intent next;
		while ((next = nextIntent()) != null)
			try {
				// An intent with no component (NullPointerException) or with a class the app does
				// not have is printed as OUTSIDE with its action.
				screen = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
				pass(1000);
			} catch (ClassNotFoundException | NullPointerException e) {
				System.out.println("OUTSIDE> " + next.getAction());
			}
		System.out.println("SCREEN> " + screen.getClass().getSimpleName() + ": " + texts(screen.getWindow().getDecorView()));
		Dialog dialog = dialog();
		// dialog() is the latest dialog ever shown, which may already be dismissed, hence the
		// isShowing check.
		if (dialog != null && dialog.isShowing())
			System.out.println("DIALOG> " + texts(dialog.getWindow().getDecorView()));
	}

	private View top() {
		Dialog dialog = dialog();
		// A showing dialog covers the screen, so taps are looked for in the dialog first.
		return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
	}

	private static View find(View view, String text) {
		// Hidden subtrees are skipped entirely; the first match in depth-first order wins.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
