/*
 * Reads the app's version code, version name and package name once from the PackageManager when
 * the object is built. It then serves these values, along with UUID strings obtained from UUIDGen.
 * The activity is kept so that its application context can be passed to UUIDGen.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class BundleVersion {
	private static BundleVersion m_instance = null;
	private Activity m_Activity = null;
	private int m_VersionCode;
	private String m_VersionName;
	private String m_PackageName;

	/**
	 * Later calls return the first instance and ignore their activity argument.
	 */
	public static BundleVersion instance(Activity activity) {
		if ( null == m_instance ) {
			m_instance = new BundleVersion(activity);
		}
		return m_instance;
	}

	public BundleVersion(Activity activity) {
		m_Activity = activity;
		PackageManager packManager = m_Activity.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packManager.getPackageInfo(m_Activity.getPackageName(), PackageManager.GET_ACTIVITIES);
			m_VersionCode = packInfo.versionCode;
			m_VersionName = packInfo.versionName;
			m_PackageName = packInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	public int VersionCode() { return m_VersionCode; }
	public String VersionName() { return m_VersionName; }
	public String PackageName() { return m_PackageName; }
	public String getUUID() { return UUIDGen.getUUIDbyContext(m_Activity.getApplicationContext()); }
	public String getRandomUUID(){return UUIDGen.getUUID(); }

}
