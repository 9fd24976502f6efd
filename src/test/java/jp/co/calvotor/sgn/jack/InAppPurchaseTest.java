/*
 * Tests InAppPurchase against BillingServiceStandIn bound where the store's billing service is
 * expected. One RSA key pair plays the store's signing key: its public half is configured as the
 * IAP key, and the private half signs purchase data. Each test builds a fresh activity and
 * InAppPurchase instance, then checks what reaches the game through "Unity" log messages and the
 * instance's getters.
 */
package jp.co.calvotor.sgn.jack;

import static jp.co.calvotor.sgn.jack.JackPluginTest.await;
import static jp.co.calvotor.sgn.jack.JackPluginTest.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {
    /**
     * Shared by all tests. Its public key is the one each setUp configures.
     */
    private static KeyPair storeKeys;
    private ActivityController<JackUnityActivity> controller;
    private JackUnityActivity activity;

    /**
     * Generated once per class, because RSA key generation is slow.
     */
    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        storeKeys = generator.generateKeyPair();
    }

    @Before
    public void setUp() throws Exception {
        BillingServiceStandIn.putProduct("sku1", "Gem pack", "$0.99");
        BillingServiceStandIn.putProduct("sku2", "Gem chest", "$9.99");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The bind intent has the same action and package that IabHelper.startSetup uses, so setup
        // connects to BillingServiceStandIn's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
        // Base64 of the X.509 encoding, the form IabHelper.verifyPurchase decodes.
        AppPreference.SetIAPDef(Base64.getEncoder().encodeToString(storeKeys.getPublic().getEncoded()));
        controller = Robolectric.buildActivity(JackUnityActivity.class).setup();
        activity = controller.get();
        InAppPurchase.Create();
        // Runs the queued service connection, so billing setup is finished before each test
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        InAppPurchase.Instance().setRecieverClass("IAPObserver");
    }

    @After
    public void tearDown() {
        // Each test ends with the activity destroyed. Tests that destroy it themselves build a new
        // one for this.
        controller.pause().stop().destroy();
    }

    private static String purchaseJson(String sku, String token, String payload) throws Exception {
        return new JSONObject().put("productId", sku).put("purchaseToken", token).put("developerPayload", payload).toString();
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA, the scheme verifyPurchase checks, and returns
     * Base64.
     */
    private static String sign(String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(storeKeys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Returns the argument text of the last matching message, or null if none. For
     * "IAPObserver.FailedMessage(payload-1)" and method "FailedMessage", it returns "payload-1".
     */
    private static String lastUnityMessage(String method) {
        String prefix = "IAPObserver." + method + "(";
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                found = item.msg.substring(prefix.length(), item.msg.length() - 1);
            }
        }
        return found;
    }

    @Test
    public void productListReachesUnityAndDestroyEndsInstance() throws Exception {
        // asked for as soon as it is created, before the billing setup has finished
        InAppPurchase.Destroy();
        InAppPurchase.Create();
        InAppPurchase.Instance().setRecieverClass("IAPObserver");
        InAppPurchase.Instance().getItemDetails("sku1,sku2,missing");
        await(InAppPurchase.Instance()::canMakePayments);
        // The message is URL-encoded JSON. The two entries show that "missing" does not appear in
        // the detail list.
        JSONArray detail = new JSONObject(URLDecoder.decode(lastUnityMessage("UpdateProductListMessage"), "UTF-8")).getJSONArray("detail");
        assertEquals(2, detail.length());
        assertEquals("sku1", detail.getJSONObject(0).getString("product_id"));
        assertEquals("Gem chest", detail.getJSONObject(1).getString("name"));
        assertEquals("$9.99", detail.getJSONObject(1).getString("price"));

        controller.pause().stop().destroy();
        assertNull(InAppPurchase.Instance());
        // A new activity is built, so tearDown has something to destroy.
        controller = Robolectric.buildActivity(JackUnityActivity.class).setup();
    }

    @Test
    public void unpaidStoreEndsPurchaseAsFailed() {
        assertTrue(InAppPurchase.Instance().StartPurchase("sku1", "payload-1"));
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // Null data with RESULT_CANCELED is turned into a user-cancelled result, which the game
        // receives as one FailedMessage carrying the payload.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(1, unityMessages("IAPObserver.FailedMessage(payload-1)"));
        assertEquals(0, InAppPurchase.Instance().getPurchaseNum());
    }

    @Test
    public void purchaseResultIsReportedOnlyWithValidSignature() throws Exception {
        String json = purchaseJson("sku1", "token-1", "payload-2");
        InAppPurchase.Instance().StartPurchase("sku1", "payload-2");
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // The signature is made over json plus a space, so it does not match json. The purchase
        // fails and nothing is added.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json + " ")));
        assertEquals(1, unityMessages("IAPObserver.FailedMessage(payload-2)"));
        assertEquals(0, InAppPurchase.Instance().getPurchaseNum());

        InAppPurchase.Instance().StartPurchase("sku1", "payload-2");
        // Reuses the request code read after the first StartPurchase. This time the signature
        // matches the data, and the payload becomes purchase 0.
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", sign(json)));
        assertEquals(1, unityMessages("IAPObserver.PurchasedMessage(payload-2)"));
        assertEquals("payload-2", InAppPurchase.Instance().getPurchaseID(0));
    }

    @Test
    public void ownedPurchaseIsRestoredAndConsumed() throws Exception {
        String json = purchaseJson("sku2", "token-2", "tid-2");
        // The second purchase carries the signature of the first purchase's JSON, so verification
        // drops it. Only one purchase is restored.
        BillingServiceStandIn.addOwnedPurchase("token-2", json, sign(json));
        String forged = purchaseJson("sku1", "token-3", "tid-3");
        BillingServiceStandIn.addOwnedPurchase("token-3", forged, sign(json));
        InAppPurchase.Instance().getItemDetails("sku2");
        await(InAppPurchase.Instance()::canMakePayments);
        assertEquals(1, InAppPurchase.Instance().getPurchaseNum());
        assertEquals("tid-2", InAppPurchase.Instance().getPurchaseID(0));

        // The transaction holds the product id and, in Base64, the raw JSON and the signature
        // text.
        JSONObject transaction = new JSONObject(URLDecoder.decode(InAppPurchase.Instance().getTransactionString("tid-2"), "UTF-8"));
        assertEquals("sku2", transaction.getString("product_id"));
        assertEquals(json, new String(Base64.getDecoder().decode(transaction.getString("data")), "UTF-8"));
        assertEquals(sign(json), new String(Base64.getDecoder().decode(transaction.getString("signature")), "UTF-8"));

        assertTrue(InAppPurchase.Instance().consumePurchase("tid-2"));
        await(() -> InAppPurchase.Instance().getPurchaseNum() == 0);
        // Counts the log messages first, so the wait below ends only after the next product list
        // has arrived.
        long lists = ShadowLog.getLogsForTag("Unity").size();
        InAppPurchase.Instance().getItemDetails("sku2");
        await(() -> ShadowLog.getLogsForTag("Unity").size() > lists);
        assertEquals(0, InAppPurchase.Instance().getPurchaseNum());
    }

    @Test
    public void consumePurchaseAllEmptiesOwnedList() throws Exception {
        for (String sku : new String[] {"sku1", "sku2"}) {
            String json = purchaseJson(sku, "token-" + sku, "tid-" + sku);
            BillingServiceStandIn.addOwnedPurchase("token-" + sku, json, sign(json));
        }
        InAppPurchase.Instance().getItemDetails("sku1");
        // Both owned purchases are restored during the product query, whichever SKU was asked for.
        await(() -> InAppPurchase.Instance().getPurchaseNum() == 2);
        InAppPurchase.Instance().consumePurchaseAll();
        await(() -> InAppPurchase.Instance().getPurchaseNum() == 0);
    }
}
