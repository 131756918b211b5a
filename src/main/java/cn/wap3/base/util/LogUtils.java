/*
 * Routes debug and info messages to the Android log only after enableLogging(true); logging starts
 * off, so messages are dropped until then.
 */
package cn.wap3.base.util;

import android.util.Log;

public class LogUtils {

	private static boolean loggingEnabled = false;

	public static void enableLogging(boolean enabled) {
		loggingEnabled = enabled;
	}

	public static void d(String tag, String msg) {
		if (loggingEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (loggingEnabled) {
			Log.i(tag, msg);
		}
	}
}
