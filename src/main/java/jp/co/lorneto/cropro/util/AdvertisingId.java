/*
 * Offers two checks around the advertising ID: whether the Play services identifier class can be
 * loaded, and whether the user allows ad tracking.
 */
package jp.co.lorneto.cropro.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdvertisingId {
	private static final String GOOGLE_PLAY_SERVICE_CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

	/**
	 * AdvertisingId class が利用可能かどうかをチェック.
	 *
	 * @return false利用できない true 利用できる
	 */
	public static boolean isSupportedEnv() {
		try {
			// Only loads the class by name; a ClassNotFoundException or any other Exception means
			// the library is absent.
			Class.forName(GOOGLE_PLAY_SERVICE_CLASS_NAME);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * AdvertisingId利用可能かどうかを調べる
	 *
	 * @param context Context
	 *
	 * @return true. Enabled. false. disabled.
	 */
	public static Boolean isAvailableADID(Context context) {
		try {
			// This is a blocking call; on the main thread it throws IllegalStateException, which
			// is reported as false like the other listed failures.
			final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			// Returns true only when limit ad tracking is off.
			return !info.isLimitAdTrackingEnabled();
		} catch (IllegalStateException e) {
			return false;
		} catch (GooglePlayServicesRepairableException e) {
			return false;
		} catch (IOException e) {
			return false;
		} catch (GooglePlayServicesNotAvailableException e) {
			return false;
		}
	}
}
