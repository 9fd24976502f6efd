package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service. Its catalogue is set by its caller, as a store
 * console would. It takes no payment: nothing is owned, and its buy screen (a buy intent to the store)
 * closes unpaid. Only a test's own call to addOwnedPurchase makes it hold a purchase, signed by the
 * test.
 */
public class BillingServiceStandIn extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, String> sCatalogue = new LinkedHashMap<String, String>();
    private static final Map<String, String[]> sOwned = new LinkedHashMap<String, String[]>();

    public static synchronized void putProduct(String sku, String title, String price) throws JSONException {
        sCatalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    public static synchronized void addOwnedPurchase(String purchaseToken, String purchaseJson, String signature) {
        sOwned.put(purchaseToken, new String[] {purchaseJson, signature});
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 ? RESULT_OK : RESULT_ITEM_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            synchronized (BillingServiceStandIn.class) {
                for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                    if (sCatalogue.containsKey(sku)) {
                        details.add(sCatalogue.get(sku));
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            synchronized (BillingServiceStandIn.class) {
                if (!sCatalogue.containsKey(sku)) {
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return result;
                }
            }
            Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, buyScreen, 0));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (BillingServiceStandIn.class) {
                for (String[] purchase : sOwned.values()) {
                    try {
                        items.add(new JSONObject(purchase[0]).optString("productId"));
                    } catch (JSONException e) {
                        items.add("");
                    }
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingServiceStandIn.class) {
                return sOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
