package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * Queries memory figures for this process through ActivityManager. The pid is captured once, in
 * the constructor.
 */
public class MemoryChecker {

	private static MemoryChecker m_instance = null;
	private Activity mActivity;
	private ActivityManager mAm;
	private int[] pids = new int[1];
	private android.os.Debug.MemoryInfo[] dmi = new android.os.Debug.MemoryInfo[1];
	private ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

	public MemoryChecker(Activity activity) {
		mActivity = activity;
		mAm = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
		pids[0] = android.os.Process.myPid();
	}

	/**
	 * Lazy singleton. Only the first caller's activity is kept, and later arguments are ignored.
	 */
	public static MemoryChecker instance(Activity activity) {
		if(m_instance == null) {
			m_instance = new MemoryChecker(activity);
		}

		return m_instance;
	}

	/**
	 * プロセスメモリを取得する
	 * アプリが確保しているメモリ
	 */
	public int _getProcessMemory() {
		// Returns total PSS in kilobytes. The one-element pids array yields a one-element result.
		dmi = mAm.getProcessMemoryInfo(pids);
		return dmi[0].getTotalPss();
	}

	/**
	 * 空きメモリを取得する
	 * システムの空きメモリ
	 */
	public int _getFreeMemory() {
		mAm.getMemoryInfo(mi);
		// availMem is in bytes, unlike the kilobyte figure from _getProcessMemory. More than an int
		// holds is reported as Integer.MAX_VALUE.
		return (int) Math.min(mi.availMem, Integer.MAX_VALUE);
	}
}
