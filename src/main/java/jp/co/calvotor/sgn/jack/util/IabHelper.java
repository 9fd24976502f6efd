/*
 * Binds to the store's billing service and wraps its calls for in-app items. startSetup connects
 * and checks support; queryInventoryAsync and consumeAsync run service calls on a new thread;
 * launchPurchaseFlow opens the store's buy screen, whose result must be passed back through
 * handleActivityResult. mService is the shared state: it is non-null only after a successful
 * setup, and checkSetupDone makes every other service call throw until then. Owned purchases and
 * purchase results are kept only when verifyPurchase accepts their signatures. Asynchronous
 * results and launch failures are posted to the main thread, while handleActivityResult calls its
 * listener on the calling thread.
 */
package jp.co.calvotor.sgn.jack.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.co.calvotor.sgn.jack.Log;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3). Every purchase is verified against
 * its signature with the app's public key before it is reported. Listeners run on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own codes are negative, which keeps them apart from the store's response codes
	 * such as 0 and 3. Every IabResult carries one or the other.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Every service call in this class passes this item type, so no subscription calls are made.
	 */
	private static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Handler through which asynchronous results and launch failures reach listeners on the main
	 * thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Null until setup succeeds, and null again after a disconnect or dispose. checkSetupDone
	 * treats null as "not set up".
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * The request code and listener of the purchase flow in progress. A non-null listener marks a
	 * flow that is waiting for handleActivityResult.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper does not hold on to a passed activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Calls the listener exactly once: at once if binding fails, otherwise from
	 * onServiceConnected. For example, if isBillingSupported returns 3, mService is cleared and
	 * the listener receives a failed result with code 3.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays "unavailable" if asInterface gives no service object.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (response != BILLING_RESPONSE_RESULT_OK) {
					// Keeps mService null unless billing is supported, so later calls throw in
					// checkSetupDone rather than use an unusable service.
					mService = null;
				}
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// From here on, checkSetupDone throws until the service connects again.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that disposeWhenFinished does not unbind a connection that was never
			// bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds only when a bind succeeded. Clearing the listener makes any later
	 * handleActivityResult return false.
	 */
	public void disposeWhenFinished() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	private IInAppBillingService checkSetupDone() {
		// Reads the field once, so the caller, or a worker thread that captured the value, keeps a
		// usable service even if a disconnect clears mService afterwards.
		IInAppBillingService service = mService;
		if (service == null) {
			throw new IllegalStateException("IAB helper is not set up.");
		}
		return service;
	}

	/**
	 * Throws IllegalStateException on the caller's thread when setup has not succeeded. Otherwise
	 * the query runs on a new thread and the listener is posted to the main thread. With
	 * querySkuDetails false, only owned purchases are fetched.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
			final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
		final IInAppBillingService service = checkSetupDone();
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					queryInventory(service, inv, querySkuDetails ? moreItemSkus : null);
				} catch (IabException e) {
					result = e.getResult();
					// On failure the listener receives the exception's result and a null
					// inventory.
					inv = null;
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	/**
	 * Owned purchases come first: each data string is paired with the signature at the same index,
	 * unverified ones are logged and dropped, and the rest are keyed by SKU, so a later purchase
	 * of the same SKU replaces an earlier one. Product details are fetched only for a non-empty
	 * SKU list. A non-zero response code from either call is thrown as an IabException carrying
	 * that code.
	 */
	private void queryInventory(IInAppBillingService service, Inventory inv, List<String> skus) throws IabException {
		try {
			Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			checkResponse(owned.getInt("RESPONSE_CODE"), "Error refreshing inventory (querying owned items).");
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				if (verifyPurchase(data.get(i), signatures.get(i))) {
					Purchase purchase = new Purchase(data.get(i), signatures.get(i));
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				} else {
					Log.w(TAG, "Purchase signature verification FAILED: " + data.get(i));
				}
			}
			if (skus != null && !skus.isEmpty()) {
				Bundle query = new Bundle();
				// Copied into an ArrayList because putStringArrayList accepts only that type.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = service.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				checkResponse(details.getInt("RESPONSE_CODE"), "Error refreshing inventory (querying prices of items).");
				// Only products the service returns get an entry. A requested SKU that is not
				// listed leaves getSkuDetails returning null.
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails sku = new SkuDetails(json);
					inv.mSkuMap.put(sku.getSku(), sku);
				}
			}
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
		}
	}

	private static void checkResponse(int response, String message) throws IabException {
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new IabException(response, message);
		}
	}

	/**
	 * On OK, the request code and listener are stored before the buy screen starts, so
	 * handleActivityResult can match the result. Every failure is posted to the main thread with a
	 * null purchase, so the listener never runs inside this call.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		IInAppBillingService service = checkSetupDone();
		IabResult failure;
		try {
			Bundle buyIntentBundle = service.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (IntentSender.SendIntentException e) {
			// The listener was stored just before the send failed. Clearing it stops a later
			// activity result from reporting a second outcome for this flow.
			mPurchaseListener = null;
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		final IabResult result = failure;
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/**
	 * Returns false for any request code other than the stored one, or when no flow is pending.
	 * The listener fires once, on the calling thread. Example: RESULT_CANCELED with null data
	 * gives IABHELPER_USER_CANCELLED with a null purchase.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so the listener can start a new flow and a repeated
		// result is ignored.
		mPurchaseListener = null;
		Purchase purchase = null;
		IabResult result;
		if (data == null) {
			result = new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// An absent RESPONSE_CODE counts as 0. The value is read as a Number, so an Integer or
			// a Long extra both work.
			Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
			int response = code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				// A successful result without data or a matching signature is reported as
				// IABHELPER_VERIFICATION_FAILED, never as a purchase.
				if (purchaseData == null || dataSignature == null || !verifyPurchase(purchaseData, dataSignature)) {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
				} else {
					try {
						purchase = new Purchase(purchaseData, dataSignature);
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
					} catch (JSONException e) {
						result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				result = new IabResult(response, "Problem purchasing item.");
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
			} else {
				result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
			}
		}
		if (mDebugLog) {
			Log.d(TAG, "Purchase finished: " + result);
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Requires a finished setup. The service consumes the purchase by its token on a new thread,
	 * the store's response code becomes the result, and the listener is posted to the main thread.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = checkSetupDone();
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, "Consumed " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
				}
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}

	/**
	 * True only when the data carries a valid SHA1withRSA signature by the key given to this helper.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// With no key, every purchase is rejected.
		if (mSignatureBase64 == null || mSignatureBase64.isEmpty()) {
			Log.e(TAG, "No public key for purchase verification.");
			return false;
		}
		try {
			// The key is Base64 of an X.509-encoded RSA public key.
			byte[] key = android.util.Base64.decode(mSignatureBase64, android.util.Base64.DEFAULT);
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes("UTF-8"));
			// Any failure in decoding the key or the signature, or in verifying, lands in the
			// catch below and yields false.
			return sig.verify(android.util.Base64.decode(signature, android.util.Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
