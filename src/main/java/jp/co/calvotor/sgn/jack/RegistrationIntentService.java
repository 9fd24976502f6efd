/*
 * Fetches the GCM token for the configured sender on the IntentService worker thread and only logs
 * it.
 */
package jp.co.calvotor.sgn.jack;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

	private static final String TAG = "Pnote";

	public RegistrationIntentService() {
		// IntentService uses this string to name its worker thread.
		super(AppPreference.GCMDef.SENDER_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Simply log the token
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			// getToken blocks, which is acceptable here because onHandleIntent runs off the main
			// thread.
			String token = instanceID.getToken(AppPreference.GCMDef.SENDER_ID, "GCM", null);
			android.util.Log.d(TAG,"GCM Registration Token: " + token);
		} catch (Exception e) {
			// A failure is logged and the intent is finished without a retry.
			android.util.Log.d(TAG, "Failed to complete token refresh", e);
		}
	}
}
