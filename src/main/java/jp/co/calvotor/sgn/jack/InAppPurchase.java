/*
 * Wraps an in-app billing helper as a singleton for Unity. Create builds the instance on the UI
 * thread and the constructor starts helper setup. getItemDetails queries products whose details go
 * to a Unity object as URL-encoded JSON. StartPurchase launches a purchase, and its result comes
 * back through JackUnityActivity.onActivityResult. Unconsumed purchases live in an
 * insertion-ordered map keyed by developer payload; Unity walks it with getPurchaseNum and
 * getPurchaseID, reads entries with getTransactionString and removes them with the consume
 * methods. setRecieverClass must name the receiving object before any message is sent.
 */
package jp.co.calvotor.sgn.jack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.calvotor.sgn.jack.util.Base64;
import jp.co.calvotor.sgn.jack.util.IabHelper;
import jp.co.calvotor.sgn.jack.util.IabResult;
import jp.co.calvotor.sgn.jack.util.Inventory;
import jp.co.calvotor.sgn.jack.util.Purchase;
import jp.co.calvotor.sgn.jack.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppPurchase {
	private static String TAG = "Unity:IAP";

	// Activity from Unity Application.
	private Activity mActivity = null;

	// Context from mActivity.
	private Context mContext = null;

	// Send Message Unity Object.
	private String mUnityObserver;

	/**
	 * Last SKU passed to StartPurchase; it is only logged.
	 */
	private String mSku;

	/**
	 * Payload of the purchase in progress. It is sent back to Unity on success and on failure, and
	 * it is the map key, so a second StartPurchase before the first finishes overwrites it.
	 */
	private String mPayloadContents;

	/**
	 * Becomes true only after a product query succeeds and its message is sent; it is never reset
	 * to false.
	 */
	private boolean canPayment = false;

	/**
	 * Product IDs from the last getItemDetails call; the setup listener reuses them when the query
	 * came before setup finished.
	 */
	private List<String> mPid_list = new ArrayList<String>();

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Null after dispose. The public methods that use it catch the resulting exception.
	 */
	private IabHelper mHelper = null;

	// InAppPurchase instance.
	private static InAppPurchase m_instance = null;

	// The number that is created but not yet consumed purchased.
	private Map<String, Purchase> mPurchase = null;

	/**
	 * Create a InAppPurchase object.
	 */
	public static void Create() {
		// Construction is posted to the UI thread, so Instance() still returns null right after
		// Create returns. A second Create in that gap posts another construction, and the later
		// instance replaces the first.
		if (m_instance == null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					m_instance = new InAppPurchase();
				}
			});
		}
	}

	/**
	 * Destroy the InAppPurchase object.
	 */
	public static void Destroy() {
		if (m_instance != null) {
			// The helper releases itself once pending work finishes; the static reference is
			// cleared either way.
			m_instance.dispose();
		}
		m_instance = null;
	}

	/**
	 * Get InAppPurchase object instance.
	 * @return
	 */
	public static InAppPurchase Instance() {
		return m_instance;
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Records every owned purchase in mPurchase, then reports the details of the requested IDs
		// that were found.
		public void onQueryInventoryFinished( IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Is it a failure?
			if (result.isFailure()) {
				// On failure nothing is sent to Unity and canPayment keeps its value.
				complain("Failed to query inventory: " + result);
				return;
			}
			Log.d(TAG, "Query inventory was successful.");

			List<Purchase> purchases = inventory.getAllPurchases();
			if (purchases != null)
			{
				for(Purchase purchase : purchases) 
				{
					Log.d(TAG, purchase.getSku() + " owned. tid:" + purchase.getDeveloperPayload());
					// Purchases owned from earlier sessions reappear under the payload given at
					// purchase time. Two purchases with the same payload keep only the later one.
					mPurchase.put(purchase.getDeveloperPayload(), purchase);
				}
			}

			// Update List
			JSONObject itemlist = new JSONObject();
			JSONArray detail	= new JSONArray();
			try {
				// Example before encoding:
				// {"detail":[{"product_id":"a","name":"A","price":"$1"}]}. IDs without details are
				// left out, so the array can be shorter than mPid_list.
				itemlist.put("detail", detail);

				// collect the details of the requested products
				for (String pid : mPid_list) {
					SkuDetails details = inventory.getSkuDetails(pid);
					if (details != null) {
						Log.d(TAG, details.getSku() + ":" + details.getTitle() + ":" + details.getPrice());	
						JSONObject item = new JSONObject();
						item.put("product_id", details.getSku());
						item.put("name", details.getTitle());
						item.put("price", details.getPrice());
						detail.put(item);
					} else {
						Log.d(TAG, pid + " not found.");
					}
				}

				// Form encoding in UTF-8 turns the JSON into a single plain string; for example,
				// spaces become +.
				String message = URLEncoder.encode(itemlist.toString(), "UTF-8");
				Log.d(TAG, "itemlist: " + message);
				
				UnityPlayer.UnitySendMessage(mUnityObserver, "UpdateProductListMessage", message);
				canPayment = true;
			} catch (Exception e) {
			}

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// On failure Unity gets FailedMessage with the pending payload. On success it gets
		// PurchasedMessage, and the purchase is stored under that payload until consumed.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				UnityPlayer.UnitySendMessage(mUnityObserver, "FailedMessage", mPayloadContents);
				return;
			}
			
			Log.d(TAG, "Purchase successful.");
			Log.d(TAG, "Json: " + purchase.getOriginalJson());
			try {
				UnityPlayer.UnitySendMessage(mUnityObserver, "PurchasedMessage", mPayloadContents);
				mPurchase.put(mPayloadContents, purchase);					
			} catch (Exception e) {
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mOnConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished( Purchase purchase, IabResult result) {
			String payload = purchase.getDeveloperPayload();	
			// The entry is removed once consumed; after a failure it stays, to be consumed again.
			if (result.isSuccess()) {
				mPurchase.remove(payload);
			}
		}
	};

	private InAppPurchase() {
		mActivity = UnityPlayer.currentActivity;
		mContext = mActivity.getApplicationContext();

		mHelper = new IabHelper(mContext, AppPreference.IAPDef.base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}
				// A product list asked for before setup finished is queried now.
				if (!mPid_list.isEmpty()) {
					mHelper.queryInventoryAsync(true, mPid_list, null, mGotInventoryListener);
				}
			}
		});
		// LinkedHashMap keeps insertion order, which getPurchaseID indexes into.
		mPurchase = new LinkedHashMap<String, Purchase>();

	}

	private void dispose() {
		Log.d(TAG, "Destroying helper.");
		if (mHelper != null)
			mHelper.disposeWhenFinished();
		mHelper = null;
	}

	/**
	 * Returns false when the helper throws, so the activity falls back to its default handling.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean ret = false;
		try {
			ret = mHelper.handleActivityResult(requestCode, resultCode, data);		
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Names the Unity GameObject that receives UpdateProductListMessage, PurchasedMessage and
	 * FailedMessage.
	 */
	public void setRecieverClass(String classname) {
		mUnityObserver = classname;
		Log.d(TAG, "Observer name = " + mUnityObserver);
	}

	public boolean canMakePayments() {
		return canPayment;
	}

	public void getItemDetails(String pid_lists) {
		Log.d(TAG, "pid_lists: " + pid_lists);

		mPid_list.clear();
		// Example: "gem_100,gem_500," gives two IDs, because trailing empty strings are dropped.
		// Items are not trimmed, so " gem_500" with a leading space is a different ID.
		String[] pids = pid_lists.split(",");
		for ( String pid : pids ) {
			mPid_list.add(pid);
		}
		try {
			// The true argument also requests SKU details, which the listener reports to Unity.
			// Before setup has finished this throws, and the setup listener queries the list.
			mHelper.queryInventoryAsync(true, mPid_list, null, mGotInventoryListener);
		} catch (Exception e) {
		}
	}
	
	/**
	 * True only means the flow launched, and the outcome arrives later through
	 * mPurchaseFinishedListener. False means the helper threw first, and no message reaches Unity.
	 */
	public boolean StartPurchase( String sku, String payload) {
		mSku = sku;
		mPayloadContents = payload;
		Log.d(TAG, "StartPurchase: " + mSku + " " + mPayloadContents);
		try {
			mHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	public int getPurchaseNum() {
		return mPurchase.size();
	}

	public String getPurchaseID(int index) {
		// The key list is rebuilt in insertion order on each call, so consuming an entry shifts
		// the later indices down by one. An out-of-range index gives an empty string.
		List<String> keylist = new ArrayList<String>( mPurchase.keySet() );

		if ( index >= 0 && index < keylist.size() ) {
			return keylist.get(index);
		}
		return "";
	}

	/**
	 * The original JSON and the signature are each Base64-encoded from their platform-default
	 * bytes and then URL-encoded with product_id. The result is null for an unknown tid or when
	 * encoding fails.
	 */
	public String getTransactionString(String tid)
	{
		Purchase purchase = mPurchase.get(tid);
		if ( purchase != null ) {
			try {
				JSONObject json	= new JSONObject();
				String data	= Base64.encode(purchase.getOriginalJson().getBytes());
				String signature = Base64.encode(purchase.getSignature().getBytes());
				json.put("data", data);
				json.put("signature", signature);
				json.put("product_id", purchase.getSku());
				return URLEncoder.encode(json.toString(), "UTF-8");
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * True means consumption was requested, not completed; the entry leaves the map only in the
	 * success callback.
	 */
	public boolean consumePurchase(String tid)
	{
		Purchase purchase = mPurchase.get(tid);
		if ( purchase != null ) {
			try {
				mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	public void consumePurchaseAll()
	{
		// Stops at the first helper exception, so the remaining entries are not requested.
		for ( Map.Entry<String,Purchase> entry : mPurchase.entrySet() ) {
			Purchase purchase = entry.getValue();
			try {
				mHelper.consumeAsync(purchase, mOnConsumeFinishedListener);
			} catch (Exception e) {
				return;
			}
		}
	}

	private void alert(String message) {
		Log.w(TAG, message);
	}

	private void complain(String message) {
		alert("Error: " + message);
	}
}
