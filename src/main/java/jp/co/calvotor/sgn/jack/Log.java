/*
 * Forwards each call to android.util.Log only while AppPreference.isDebug is true, so release
 * builds stay silent.
 */
package jp.co.calvotor.sgn.jack;

/**
 * Forwards to android.util.Log only when AppPreference.isDebug is set.
 */
public class Log {

  public static void i(String tag, String msg) {
	// The flag is read on every call, so changing it at runtime affects the next log line.
	if (AppPreference.isDebug) {
	  android.util.Log.i(tag, msg);
	}
  }

  public static void d(String tag, String msg) {
	if (AppPreference.isDebug) {
	  android.util.Log.d(tag, msg);
	}
  }

  public static void d(String tag, String msg, Throwable tr) {
	if (AppPreference.isDebug) {
	  android.util.Log.d(tag, msg, tr);
	}
  }

  public static void e(String tag, String msg) {
	if (AppPreference.isDebug) {
	  android.util.Log.e(tag, msg);
	}
  }

  public static void e(String tag, String msg, Throwable tr) {
	if (AppPreference.isDebug) {
	  android.util.Log.e(tag, msg, tr);
	}
  }

  public static void v(String tag, String msg) {
	if (AppPreference.isDebug) {
	  android.util.Log.v(tag, msg);
	}
  }

  public static void w(String tag, String msg) {
	if (AppPreference.isDebug) {
	  android.util.Log.w(tag, msg);
	}
  }
}
