/*
 * Reacts to Google Play services reporting a changed instance ID token by starting
 * RegistrationIntentService, which fetches the new token.
 */
package jp.co.calvotor.sgn.jack;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

	private static final String TAG = "Pnote";

	@Override
	public void onTokenRefresh() {

		android.util.Log.d(TAG,"GCM Refresh Token");

		// Fetch the updated token in the registration service
		Intent intent = new Intent(this, RegistrationIntentService.class);
		startService(intent);
	}

}
