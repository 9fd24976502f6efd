/*
 * Logs under the CroPro tag: verbose, info and debug messages appear only when Config.DEBUG is
 * true, while warnings and errors are always written.
 */
package jp.co.lorneto.cropro.util;

import android.util.Log;

import jp.co.lorneto.cropro.Config;

public class Logger {
	private static final String TAG = "CroPro";

	public static final void v(String msg) {
		if (Config.DEBUG) {
			Log.v(TAG, msg);
		}
	}

	public static final void i(String msg) {
		if (Config.DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static final void d(String msg) {
		if (Config.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static final void w(String msg) {
		Log.w(TAG, msg);
	}

	public static final void e(String msg) {
		Log.e(TAG, msg);
	}
}
