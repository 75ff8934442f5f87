/*
 * Routes log output to android.util.Log under one fixed tag, with every method gated by the
 * mutable static ENABLE switch. When ENABLE is true, each method forwards and returns Log's
 * result. When it is false, the write methods return 0 without logging, isLoggable returns false,
 * and getStackTraceString returns only the throwable's message.
 */
package com.utils;

import android.util.Log;

public class TelinkLog {
	public static final String TAG = "TelinkBluetoothSDK";

	/**
	 * Public and non-final, so any code can turn all logging on or off at run time; it is read on
	 * every call.
	 */
	public static boolean ENABLE = true;

	public static boolean isLoggable(int level) {
		if (ENABLE) {
			// Android still filters by the tag's configured level, so this can be false while
			// ENABLE is true.
			return Log.isLoggable(TAG, level);
		}
		// ENABLE is false here, so this returns false.
		return ENABLE;
	}

	public static String getStackTraceString(Throwable tr) {
		if (ENABLE) {
			return Log.getStackTraceString(tr);
		}
		// Gives just the message with no stack frames, which may be null.
		return tr.getMessage();
	}

	public static int println(int priority, String msg) {
		if (ENABLE) {
			return Log.println(priority, TAG, msg);
		}
		// Zero stands for no bytes written while logging is off.
		return 0;
	}

	public static int v(String msg) {
		if (ENABLE) {
			return Log.v(TAG, msg);
		}

		return 0;
	}

	public static int v(String msg, Throwable tr) {
		if (ENABLE) {
			return Log.v(TAG, msg, tr);
		}
		return 0;
	}

	public static int d(String msg) {
		if (ENABLE) {
			return Log.d(TAG, msg);
		}
		return 0;
	}

	public static int d(String msg, Throwable tr) {
		if (ENABLE) {
			return Log.d(TAG, msg, tr);
		}
		return 0;
	}

	public static int i(String msg) {
		if (ENABLE) {
			return Log.i(TAG, msg);
		}
		return 0;
	}

	public static int i(String msg, Throwable tr) {
		if (ENABLE) {
			return Log.i(TAG, msg, tr);

		}
		return 0;
	}

	public static int w(String msg) {
		if (ENABLE) {
			return Log.w(TAG, msg);

		}
		return 0;
	}

	public static int w(String msg, Throwable tr) {
		if (ENABLE) {
			return Log.w(TAG, msg, tr);

		}
		return 0;
	}

	public static int w(Throwable tr) {
		if (ENABLE) {
			return Log.w(TAG, tr);
		}
		return 0;
	}

	public static int e(String msg) {
		if (ENABLE) {
			return Log.e(TAG, msg);

		}
		return 0;
	}

	public static int e(String msg, Throwable tr) {
		if (ENABLE) {
			return Log.e(TAG, msg, tr);

		}

		return 0;
	}
}
