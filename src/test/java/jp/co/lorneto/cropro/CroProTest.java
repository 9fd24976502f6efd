/*
 * Tests of the CroPro module against CroProApiServer, a local HTTPS server that records each
 * request as a string beginning with its path and a space. setUp clears the module's static
 * context and preference fields by reflection, mounts external storage, starts the server,
 * launches JackUnityActivity and initialises preferences. Sends run as background tasks, so the
 * helpers wait either for the "background task finished" log or for a new Unity log entry. The
 * tests cover once-per-day attendance, the "unsent_events" queue and its retries, config and
 * purchase reports, shares result codes, the dialog activities, manifest configuration, the
 * fingerprint file, and the signature and form body.
 */
package jp.co.lorneto.cropro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.sun.net.httpserver.HttpsServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.CroProApiServer;
import jp.co.calvotor.sgn.jack.JackUnityActivity;
import jp.co.lorneto.cropro.activity.DialogActivity;
import jp.co.lorneto.cropro.entity.Event;
import jp.co.lorneto.cropro.util.FingerPrint;
import jp.co.lorneto.cropro.util.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CroProTest {
    private Application app;
    /**
     * JUnit builds a new test object per test, so every test gets its own plugin.
     */
    private final CroProPlugin plugin = new CroProPlugin();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // each test is a new start of the app: the module takes this test's application
        for (Class<?> holder : new Class<?>[] {CroProCore.class, CroProPreference.class}) {
            // Both fields are static, which is why set(null, null) works. Without clearing them,
            // the previous test's application and preferences would stay in use.
            for (java.lang.reflect.Field field : holder.getDeclaredFields()) {
                if (field.getName().equals("mContext") || field.getName().equals("sSharedPrefs")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // FingerPrint stores its file on external storage, which the fingerprint test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CroProApiServer.start();
        Robolectric.buildActivity(JackUnityActivity.class).setup();
        CroProPreference.initPreferences(app);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls of 20 ms, about 20 seconds, because these waits cover network round
        // trips.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Matching the path plus a space keeps, for example, "/x" from counting "/x/y" requests.
     */
    private static long records(String path) {
        return CroProApiServer.records().stream().filter(r -> r.startsWith(path + " ")).count();
    }

    private static long finishedTasks() {
        return ShadowLog.getLogsForTag("CroPro").stream().filter(l -> l.msg.equals("background task finished")).count();
    }

    /** Runs a send and waits until the module's background task for it has finished. */
    private static void sendAndWait(Runnable send) throws InterruptedException {
        // Counting before the send means tasks finished earlier cannot satisfy the wait.
        long before = finishedTasks();
        send.run();
        await(() -> finishedTasks() > before);
    }

    private static void setNetworkConnected(boolean connected) {
        // Uses the module's own context, because that is where the module checks connectivity.
        ConnectivityManager cm = (ConnectivityManager) CroProCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** In place of the replacement server, one that answers every request with this HTTP status. */
    private static HttpsServer answering(int status) throws Exception {
        // Stops the recording server so this handler takes the requests. The caller must stop the
        // returned server and call CroProApiServer.start again.
        CroProApiServer.stop();
        return CroProApiServer.listen(exchange -> {
            // Drains the body, then answers with the status and a length of -1, which means no
            // response body.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    private static void click(AlertDialog dialog, int which) {
        // The click handler's work is posted to the main thread, so the looper runs after the
        // click.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for one new Unity log entry and returns the newest one, which is the
     * "Handler.onCroProCallBack(n)" line for this shares request.
     */
    private String sharesResult(String cpn, String key, boolean dialog) throws InterruptedException {
        long before = ShadowLog.getLogsForTag("Unity").size();
        plugin.croproPluginSendShares(cpn, key, dialog, true, "Handler");
        await(() -> ShadowLog.getLogsForTag("Unity").size() > before);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        return unity.get(unity.size() - 1).msg;
    }

    @Test
    public void attendanceEventIsSentOncePerDay() throws Exception {
        long before = records("/attendance/receive");
        sendAndWait(plugin::croproPluginSendEvent);
        assertEquals(before + 1, records("/attendance/receive"));
        // A second send on the same day must not post attendance again, so the count stays at
        // before + 1.
        sendAndWait(plugin::croproPluginSendEvent);
        assertEquals(before + 1, records("/attendance/receive"));
    }

    @Test
    public void queuedEventsAreSentInOrder() throws Exception {
        // This first send gets attendance done for the day; the queued events are then added as a
        // JSON array of JSON strings.
        sendAndWait(plugin::croproPluginSendEvent);
        CroProPreference.putString("unsent_events", "[" + org.json.JSONObject.quote(Event.Factory.create("ad", true, "first", 1).toJson())
                + "," + org.json.JSONObject.quote(Event.Factory.create("ad", true, "second", 2).toJson()) + "]");
        // The next send must post both queued events in array order and then remove the queue key.
        sendAndWait(plugin::croproPluginSendEvent);
        List<String> records = CroProApiServer.records();
        assertTrue(records.get(records.size() - 2).contains("uuid=first"));
        assertTrue(records.get(records.size() - 1).contains("uuid=second"));
        assertNull(CroProPreference.getString("unsent_events", null));
    }

    @Test
    public void eventStaysQueuedOnServerErrorAndIsDroppedOnClientError() throws Exception {
        // A 503 keeps the event queued for a retry.
        HttpsServer failing = answering(503);
        try {
            sendAndWait(plugin::croproPluginSendEvent);
            assertTrue(CroProPreference.isString("unsent_events", null));
        } finally {
            failing.stop(0);
        }
        // A 400 drops the event, leaving the queue empty.
        HttpsServer refusing = answering(400);
        try {
            sendAndWait(plugin::croproPluginSendEvent);
            assertNull(CroProPreference.getString("unsent_events", null));
        } finally {
            refusing.stop(0);
            CroProApiServer.start();
        }
    }

    @Test
    public void unsentEventIsSentWhenNetworkReturns() throws Exception {
        // With the server down the send fails and the event is queued.
        CroProApiServer.stop();
        long before = records("/attendance/receive");
        try {
            sendAndWait(plugin::croproPluginSendEvent);
            assertTrue(CroProPreference.isString("unsent_events", null));
            // Going offline makes the retry find no network and register a NetworkStateReceiver.
            setNetworkConnected(false);
            // the retry timer finds no network and waits for it
            await(() -> shadowOf(app).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver instanceof NetworkStateReceiver));
        } finally {
            CroProApiServer.start();
            setNetworkConnected(true);
        }
        // Once the server and network are back, the connectivity broadcast drives the retry that
        // drains the queue and records attendance exactly once.
        CroProCore.getContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> CroProPreference.getString("unsent_events", null) == null);
        assertEquals(before + 1, records("/attendance/receive"));
    }

    @Test
    public void configInfoIsSentForPidOnly() throws Exception {
        sendAndWait(plugin::croproPluginSendEvent);
        long before = records("/config/receive");
        // An empty pid must send nothing, so only the second call is recorded.
        plugin.croproPluginSendConfig("");
        sendAndWait(() -> plugin.croproPluginSendConfig("com.example.partner"));
        assertEquals(before + 1, records("/config/receive"));
        List<String> records = CroProApiServer.records();
        assertTrue(records.get(records.size() - 1).contains("&pid=com.example.partner&"));
    }

    @Test
    public void purchaseIsReported() throws Exception {
        sendAndWait(plugin::croproPluginSendEvent);
        long before = records("/purchase/receive");
        plugin.croproPluginSendPurchase(120.0, "JPY");
        await(() -> records("/purchase/receive") > before);
        List<String> records = CroProApiServer.records();
        // The amount is sent as its double text, 120.0, followed by the currency.
        assertTrue(records.get(records.size() - 1).endsWith("&purchase=120.0&currency=JPY"));
    }

    @Test
    public void sharesForKnownCampaignReachUnity() throws Exception {
        // 0 is the success code, and the campaign message is kept for croproPluginGetMessage.
        assertEquals("Handler.onCroProCallBack(0)", sharesResult("CPN001", "ADKEY001", false));
        assertEquals("Thank you for joining the campaign.", plugin.croproPluginGetMessage());
    }

    @Test
    public void unknownCampaignShowsNetworkDialogWhoseRetryPostsAgain() throws Exception {
        // An unknown campaign gives code 7. Because the dialog flag is true, it also starts
        // DialogActivity with type 2, the network dialog.
        assertEquals("Handler.onCroProCallBack(7)", sharesResult("CPN404", "ADKEY001", true));
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(2, dialogIntent.getIntExtra("DialogActivity", 0));
        DialogActivity dialogActivity = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // another send loads its own config before the retry
        sendAndWait(plugin::croproPluginSendEvent);
        long before = ShadowLog.getLogsForTag("Unity").size();
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogActivity.isFinishing());
        await(() -> ShadowLog.getLogsForTag("Unity").size() > before);
        // Reads the first Unity entry after the click, so it is the retry's own result: 7 again.
        assertEquals("Handler.onCroProCallBack(7)", ShadowLog.getLogsForTag("Unity").get((int) before).msg);
    }

    @Test
    public void sharesErrorsReachUnity() throws Exception {
        // Changes the manifest secret so the signature is wrong, expecting code 3, then restores
        // the value used by the other tests.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString("jp.cropro.consumer.secret", "wrong-secret");
        try {
            assertEquals("Handler.onCroProCallBack(3)", sharesResult("CPN001", "ADKEY001", false));
        } finally {
            metaData.putString("jp.cropro.consumer.secret", "sennokaizoku-cropro-secret");
        }
        // With ad tracking limited the code is 9, and the dialog flag starts the type 1 dialog,
        // the ADID failure.
        AdvertisingIdClient.setLimitAdTrackingEnabled(true);
        try {
            assertEquals("Handler.onCroProCallBack(9)", sharesResult("CPN001", "ADKEY001", true));
            assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("DialogActivity", 0));
        } finally {
            AdvertisingIdClient.setLimitAdTrackingEnabled(false);
        }
        // With no network the code is 8.
        setNetworkConnected(false);
        try {
            assertEquals("Handler.onCroProCallBack(8)", sharesResult("CPN001", "ADKEY001", false));
        } finally {
            setNetworkConnected(true);
        }
        // Both a 503 and a 200 with an empty body give code 1.
        HttpsServer failing = answering(503);
        try {
            assertEquals("Handler.onCroProCallBack(1)", sharesResult("CPN001", "ADKEY001", false));
        } finally {
            failing.stop(0);
        }
        HttpsServer empty = answering(200);
        try {
            assertEquals("Handler.onCroProCallBack(1)", sharesResult("CPN001", "ADKEY001", false));
        } finally {
            empty.stop(0);
        }
        // Nothing is listening here because the 200 server has been stopped and the recording
        // server is not yet restarted, so the code is 8.
        try {
            // the server is not reached at all
            assertEquals("Handler.onCroProCallBack(8)", sharesResult("CPN001", "ADKEY001", false));
        } finally {
            CroProApiServer.start();
        }
    }

    @Test
    public void adidDialogOpensSettingsWhereOneResolves() throws Exception {
        sendAndWait(plugin::croproPluginSendEvent);
        Intent settings = new Intent(Intent.ACTION_MAIN).setAction(Settings.ACTION_SETTINGS);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = "com.android.settings";
        resolveInfo.activityInfo.name = "Settings";
        // Registers a settings activity so that ACTION_SETTINGS resolves; the positive button then
        // opens it and finishes the dialog activity.
        shadowOf(CroProCore.getContext().getPackageManager()).addResolveInfoForIntent(settings, resolveInfo);
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("DialogActivity", DialogActivity.TYPE_ADID_FAIL)).setup().get();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("設定エラー", dialog.getTitle().toString());
        assertTrue(dialog.getMessage().toString().contains("設定アプリを起動＞Google＞広告"));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void networkDialogCloseFinishes() {
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class,
                new Intent().putExtra("DialogActivity", DialogActivity.TYPE_NETWORK_FAIL)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラー", shadowOf(dialog).getTitle().toString());
        assertEquals("リトライ", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configReadsManifestMetaData() throws Exception {
        // The API URL is the base address with the given path appended, and the keys come from the
        // manifest meta-data.
        Config config = Config.load(app, "/x");
        assertEquals("12345", config.getConsumerKey());
        assertEquals("sennokaizoku-cropro-secret", config.getConsumerSecret());
        assertEquals("https://api.cropro.jp/x", config.getApiUrl());
        assertTrue(Config.DEBUG);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.clear();
        // Once the meta-data is cleared, a missing key reads as "not set".
        assertEquals("not set", Config.load(app, "/x").getConsumerKey());
    }

    @Test
    public void fingerPrintIsKeptInItsFile() {
        // The fingerprint starts with "CroPro-" and must repeat on a second call, read back from
        // the file under external storage.
        String first = FingerPrint.getFingerPrint(app);
        assertTrue(first.startsWith("CroPro-"));
        assertEquals(first, FingerPrint.getFingerPrint(app));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "CroPro/_CROPRO_CONFIG_").exists());
    }

    @Test
    public void signatureAndFormBody() throws Exception {
        // Checks calcSignature against a fixed 64-hex-digit digest for this key and message.
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                Tools.calcSignature("Jefe".getBytes(), "what do ya want for nothing?"));
        // Fields appear in the order consumer_key, adid, tracking, uuid, created_at. The space in
        // the adid is encoded as "+" and the "&" as "%26".
        assertEquals("consumer_key=12345&adid=a+b%26c&tracking=false&uuid=u&created_at=7",
                Event.Factory.create("a b&c", false, "u", 7).createFormData("12345"));
    }
}
