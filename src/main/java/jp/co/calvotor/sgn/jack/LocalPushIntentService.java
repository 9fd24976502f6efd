/*
 * An IntentService whose handler only logs each delivered intent and ignores its contents.
 */
package jp.co.calvotor.sgn.jack;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class LocalPushIntentService extends IntentService {

	private static final String TAG = "LocalPushIntentService";

	public LocalPushIntentService() {
		// The sender ID constant is passed as the name IntentService gives its worker thread.
		super(AppPreference.GCMDef.SENDER_ID);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent");
	}
}
