package com.galverix.beatwave.utils;

import android.util.Log;

/**
 * Logging over android.util.Log; the one-argument forms use the app tag. A null message, as
 * from ex.getMessage(), is logged as "null".
 */
public class LogUtils {
	private final static String TAG = "Beatwave";

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, String.valueOf(msg), tr);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
