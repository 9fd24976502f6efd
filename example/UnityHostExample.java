/*
 * Drives the plug-in once inside Robolectric, in a fixed order: configuration, a deep-link launch,
 * the device helpers, a local notification, push and referrer delivery, a cancelled purchase, and
 * then the cross-promotion calls. Each result is printed with a ">> " prefix. Work that the
 * plug-in queues on the main looper or runs on other threads is pulled through with idle() and
 * await(), so each step sees the effects of the one before. BillingServiceStandIn is bound where
 * the store's billing service is expected, and CroProApiServer keeps the requests it receives so
 * they can be listed at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.BillingServiceStandIn;
import com.google.firebase.messaging.RemoteMessage;

import java.util.function.BooleanSupplier;

import apiserver.CroProApiServer;
import device.DeviceActivityManager;
import jp.co.calvotor.sgn.jack.AppPreference;
import jp.co.calvotor.sgn.jack.BundleVersion;
import jp.co.calvotor.sgn.jack.ClipboardInterface;
import jp.co.calvotor.sgn.jack.ExternalBrowserInterface;
import jp.co.calvotor.sgn.jack.InAppPurchase;
import jp.co.calvotor.sgn.jack.JackUnityActivity;
import jp.co.calvotor.sgn.jack.LocalNotificationHandler;
import jp.co.calvotor.sgn.jack.LocalPushIntentService;
import jp.co.calvotor.sgn.jack.MemoryChecker;
import jp.co.calvotor.sgn.jack.MyInstanceIDListenerService;
import jp.co.calvotor.sgn.jack.RegistrationIntentService;
import jp.co.lorneto.cropro.CroProPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (Robolectric) starts JackUnityActivity with a deep link, then this plays
 * Unity's part, calling the plug-in as the game's scripts would and printing what comes back.
 * Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManager.class)
public class UnityHostExample {

    /**
     * A single test method, so every step shares one application, one activity and the static
     * plug-in state built by the earlier steps.
     */
    @Test
    public void run() throws Exception {
        // Sends Android log output to stdout, where it appears between the ">> " lines.
        ShadowLog.stream = System.out;
        // Code that checks the external storage state sees it as mounted for the rest of the run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started before any plug-in call, so that the cross-promotion requests sent near the end
        // can be counted through records().
        CroProApiServer.start();
        Application app = RuntimeEnvironment.getApplication();

        // Unity's configuration calls
        AppPreference.SetDebugLog(true);
        // These configuration calls come before the activity is built below.
        AppPreference.SetPnoteDef("app-id", "sender-1234", "secret", "noah-id");
        // The IAP public key is empty here, unlike InAppPurchaseTest, which passes a real key. No
        // purchase in this run reaches signature checking, because the only purchase is cancelled.
        AppPreference.SetIAPDef("");
        AppPreference.SetAtomDef("sen-no-kaizoku.atom", "playbit", "AtomScheme", ";");

        print("Android starts JackUnityActivity with sen-no-kaizoku.atom://campaign?id=1");
        // setup() takes the activity through create, start and resume. The VIEW intent carries the
        // deep link that analyzeCustomScheme reads next.
        ActivityController<JackUnityActivity> controller = Robolectric.buildActivity(JackUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sen-no-kaizoku.atom://campaign?id=1"))).setup();
        JackUnityActivity activity = controller.get();

        print("analyzeCustomScheme() = " + activity.analyzeCustomScheme());
        // Polls until isAtomReady turns true, or for about ten seconds at most; see await.
        await(activity::isAtomReady);
        print("isAtomReady() = " + activity.isAtomReady() + ", getSchemeListString(AtomScheme) = " + activity.getSchemeListString("AtomScheme"));

        BundleVersion version = BundleVersion.instance(activity);
        print("BundleVersion: " + version.VersionCode() + " " + version.VersionName() + " " + version.PackageName()
                + " uuid " + version.getUUID() + " random " + version.getRandomUUID());

        // The clip may be set through the main looper, so idle() runs any queued work before the
        // primary clip is read back.
        ClipboardInterface.instance(activity).setTextToClipBoard("INVITE-1234");
        idle();
        print("clipboard: " + ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

        ExternalBrowserInterface.instance(activity).openURL("https://example.com/news");
        // getNextStartedActivity returns the intent that openURL started, without leaving the
        // activity.
        print("browser: " + shadowOf(activity).getNextStartedActivity());

        ActivityManager.MemoryInfo deviceMemory = new ActivityManager.MemoryInfo();
        // 1536 × 1024 × 1024 = 1,610,612,736 bytes of available memory, set on the shadow
        // ActivityManager before MemoryChecker reads it.
        deviceMemory.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(deviceMemory);
        MemoryChecker memory = MemoryChecker.instance(activity);
        // The process figure comes from DeviceActivityManager, which @Config installs. It reports
        // the JVM's used heap in kB.
        print("process memory " + memory._getProcessMemory() + " kB, free memory " + memory._getFreeMemory() + " bytes");
        // Calls the memory callbacks directly, as the system would when memory runs short.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);

        java.util.Calendar soon = java.util.Calendar.getInstance();
        // Calendar.add carries over into every field. For example, 23:59 on 31 December becomes
        // 00:00 on 1 January of the next year, and the month is then passed as 1.
        soon.add(java.util.Calendar.MINUTE, 1);
        // Calendar months start at 0, so MONTH + 1 passes the month as 1 to 12. The argument after
        // the minute, 0, is the second.
        LocalNotificationHandler.scheduleNotification(soon.get(java.util.Calendar.YEAR), soon.get(java.util.Calendar.MONTH) + 1,
                soon.get(java.util.Calendar.DATE), soon.get(java.util.Calendar.HOUR_OF_DAY), soon.get(java.util.Calendar.MINUTE),
                0, "7", "Stamina", "Your stamina is full");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Reads back the alarm-clock entry that scheduleNotification registered, to print when it
        // will go off.
        AlarmManager.AlarmClockInfo alarm = alarms.getNextAlarmClock();
        print("alarm set for " + new java.util.Date(alarm.getTriggerTime()));
        // Robolectric does not move the clock forward, so the alarm's PendingIntent is fired by
        // hand. idle() then delivers it and lets the notification be posted.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        print("notifications posted: " + shadowOf(notifications).getAllNotifications());
        LocalNotificationHandler.clearAll();
        print("after clearAll: " + shadowOf(notifications).getAllNotifications().size());

        // handleIntent runs the service's intent handling synchronously on this thread.
        Robolectric.buildIntentService(LocalPushIntentService.class, new Intent("local.push")).create().handleIntent();

        // Push: token refresh, a message, the install referrer
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        // The registration service that the listener service started is captured here and run
        // explicitly on the next lines.
        Intent registration = shadowOf(app).getNextStartedService();
        print("started: " + registration);
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        Bundle push = new Bundle();
        push.putString("message", "Come back, captain!");
        // The same push bundle goes to both message services, one class from each package.
        Robolectric.buildService(com.lorneto.fcmservice.FCMMessageService.class).create().get().onMessageReceived(new RemoteMessage(push));
        Robolectric.buildService(com.calvotor.sennokaizoku.FCMMessageService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // setPackage limits the broadcast to this app's own receivers. idle() below delivers it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=example&utm_campaign=start"));
        idle();

        // In-app purchases: the device's billing service is the unpaid stand-in
        BillingServiceStandIn.putProduct("sku1", "Gem pack", "¥120");
        BillingServiceStandIn.putProduct("sku2", "Gem chest", "¥960");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The bind intent has the same action and package that IabHelper.startSetup uses, so its
        // bindService call connects to BillingServiceStandIn's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
        InAppPurchase.Create();
        // Lets the queued service connection run, which completes the billing setup.
        idle();
        InAppPurchase.Instance().setRecieverClass("IAPObserver");
        InAppPurchase.Instance().getItemDetails("sku1,sku2,missing");
        // canMakePayments is polled until the asynchronous setup and product query have settled.
        await(InAppPurchase.Instance()::canMakePayments);
        print("canMakePayments() = " + InAppPurchase.Instance().canMakePayments());
        print("StartPurchase(sku1) = " + InAppPurchase.Instance().StartPurchase("sku1", "payload-1"));
        print("the store's buy screen closes unpaid");
        // Returns RESULT_CANCELED with null data for the buy screen's request code.
        // IabHelper.handleActivityResult turns this into IABHELPER_USER_CANCELLED.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        print("getPurchaseNum() = " + InAppPurchase.Instance().getPurchaseNum());

        // Cross-promotion
        CroProPlugin cropro = new CroProPlugin();
        // Each send is followed by a wait for the server's record count to grow, so the requests
        // are recorded in call order.
        cropro.croproPluginSendEvent();
        await(() -> CroProApiServer.records().size() >= 1);
        cropro.croproPluginSendConfig("com.example.partner");
        await(() -> CroProApiServer.records().size() >= 2);
        cropro.croproPluginSendPurchase(120.0, "JPY");
        await(() -> CroProApiServer.records().size() >= 3);
        cropro.croproPluginSendShares("CPN001", "ADKEY001", false, true, "CroProHandler");
        // Waits until the shares call has produced a message to read back.
        await(() -> cropro.croproPluginGetMessage() != null);
        print("croproPluginGetMessage() = " + cropro.croproPluginGetMessage());
        print("the API server recorded:");
        for (String record : CroProApiServer.records()) {
            print("  " + record);
        }

        // After the activity is destroyed, the InAppPurchase instance is printed to show what
        // remains. InAppPurchaseTest expects null here.
        controller.pause().stop().destroy();
        print("InAppPurchase.Instance() after destroy = " + InAppPurchase.Instance());
    }

    private static void print(String line) {
        System.out.println(">> " + line);
    }

    /**
     * Runs every task queued on the main looper, which is where IabHelper posts its callbacks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the condition up to 500 times, idling and sleeping 20 ms between checks, so it waits
     * about 10 s at most. A timeout does not fail the run; it goes on after one last idle().
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
