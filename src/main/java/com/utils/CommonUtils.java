package com.utils;

import android.os.SystemClock;

public class CommonUtils {
	/** Consecutive rejected clicks since the last accepted one. */
	public static int msgflg;
	private static long lastClickTime;
	private static boolean clicked;

	/**
	 * True when called again within the given number of seconds of the last accepted call (the
	 * caller then drops the click). Accepted calls restart the window and reset msgflg.
	 */
	public static synchronized boolean isFastClick(int seconds) {
		long now = SystemClock.elapsedRealtime();
		if (clicked && now - lastClickTime < seconds * 1000L) {
			msgflg++;
			return true;
		}
		clicked = true;
		lastClickTime = now;
		msgflg = 0;
		return false;
	}
}
