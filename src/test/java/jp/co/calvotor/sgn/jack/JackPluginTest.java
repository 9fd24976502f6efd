package jp.co.calvotor.sgn.jack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.DeviceActivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceActivityManager.class)
public class JackPluginTest {
    /**
     * The same scheme is registered as the atom scheme and used in the launch intent, so the
     * deep-link tests expect its link stored alongside "playbit" links.
     */
    private static final String SCHEME = "sen-no-kaizoku.atom";
    private Application app;
    private ActivityController<JackUnityActivity> controller;
    private JackUnityActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppPreference.SetDebugLog(true);
        // This is set before the activity is built because the launch intent carries a SCHEME
        // link. The deep-link tests expect that link in the list stored under the key
        // "AtomScheme", joined with ";".
        AppPreference.SetAtomDef(SCHEME, "playbit", "AtomScheme", ";");
        controller = Robolectric.buildActivity(JackUnityActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME + "://gift?id=1"))).setup();
        activity = controller.get();
    }

    /**
     * Polls up to 500 times, running pending main-looper tasks and sleeping 20 ms each time, so it
     * waits about 10 seconds at most. The final assert makes a condition that is never reached
     * fail the test instead of letting it pass silently.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /**
     * Counts Unity-tagged log entries whose text matches the whole line exactly, so the test can
     * tell how often a given message was sent.
     */
    static long unityMessages(String line) {
        return ShadowLog.getLogsForTag("Unity").stream().filter(l -> l.msg.equals(line)).count();
    }

    @Test
    public void configurationIsStoredAndLogFollowsDebugFlag() {
        AppPreference.SetPnoteDef("app", "sender", "secret", "noah");
        AppPreference.SetIAPDef("key");
        assertEquals("sender", AppPreference.GCMDef.SENDER_ID);
        assertEquals("secret", AppPreference.GCMDef.SECRET_KEY);
        assertEquals("key", AppPreference.IAPDef.base64EncodedPublicKey);
        assertEquals("playbit", AppPreference.AtomDef.PlayBitScheme);

        // Log here is the package's own class, not android.util.Log. Only the message written
        // while debug logging is on should reach ShadowLog, so exactly one entry is expected.
        AppPreference.SetDebugLog(false);
        Log.d("JackTest", "hidden");
        AppPreference.SetDebugLog(true);
        Log.d("JackTest", "shown");
        assertEquals(1, ShadowLog.getLogsForTag("JackTest").size());
        assertEquals("shown", ShadowLog.getLogsForTag("JackTest").get(0).msg);
    }

    @Test
    public void bundleVersionGivesManifestValuesAndKeepsUuid() {
        BundleVersion version = BundleVersion.instance(activity);
        assertEquals(1, version.VersionCode());
        assertEquals("1.0.0", version.VersionName());
        assertEquals("com.calvotor.sennokaizoku", version.PackageName());
        // A BundleVersion built directly must return the same UUID as the shared instance, whereas
        // getRandomUUID must differ on each call.
        assertEquals(version.getUUID(), new BundleVersion(activity).getUUID());
        assertNotEquals(version.getRandomUUID(), version.getRandomUUID());
    }

    @Test
    public void clipboardHoldsTextAfterUiThreadRuns() {
        ClipboardInterface.instance(activity).setTextToClipBoard("INVITE-42");
        // The clipboard write is posted to the UI thread, so the looper has to run before the clip
        // can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openUrlStartsViewIntent() {
        ExternalBrowserInterface.instance(activity).openURL("https://example.com/a");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/a", started.getDataString());
    }

    @Test
    public void memoryFiguresAndLowMemoryWarnings() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123456789L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        MemoryChecker memory = new MemoryChecker(activity);
        // 123456789 fits in an int and is returned unchanged.
        assertEquals(123456789, memory._getFreeMemory());
        assertTrue(memory._getProcessMemory() > 0);
        // 3L << 30 is 3221225472, which is above Integer.MAX_VALUE (2147483647), so _getFreeMemory
        // must clamp to MAX_VALUE instead of wrapping to a negative int.
        info.availMem = 3L << 30;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(Integer.MAX_VALUE, memory._getFreeMemory());

        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        // onLowMemory and onTrimMemory with RUNNING_LOW each send the warning once, giving 2.
        assertEquals(2, unityMessages("_static.OnLowMemoryWarning()"));
    }

    @Test
    public void deepLinksOfEitherSchemeAreStored() throws Exception {
        // Seeds the list with an older entry, then delivers a playbit link as a new intent. The
        // stored order is seed, launch link, new link, each separated by ";".
        activity.setSchemeListString("AtomScheme", "playbit://old");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("playbit://b")));
        activity.analyzeCustomScheme();
        await(activity::isAtomReady);
        assertEquals("playbit://old;" + SCHEME + "://gift?id=1;playbit://b", activity.getSchemeListString("AtomScheme"));
    }

    @Test
    public void deepLinksRepeatedOrForeignAreIgnored() throws Exception {
        // The seed equals the launch link, so that link is a duplicate. The https link has a
        // foreign scheme, the ACTION_MAIN intent is not a view intent, and the pause/resume cycle
        // must add nothing either, so the list stays as seeded.
        activity.setSchemeListString("AtomScheme", SCHEME + "://gift?id=1");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/x")));
        controller.newIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("playbit://main")));
        controller.pause().resume();
        activity.analyzeCustomScheme();
        await(activity::isAtomReady);
        assertEquals(SCHEME + "://gift?id=1", activity.getSchemeListString("AtomScheme"));
    }

    @Test
    public void scheduledNotificationsArePostedUnderTheirOwnIds() throws Exception {
        // Arguments are year, month, day, hour, minute, second, id, title and body. Month 1
        // matches Calendar.JANUARY below, so months are counted from 1.
        LocalNotificationHandler.scheduleNotification(2030, 1, 2, 3, 4, 5, "1", "t1", "b1");
        LocalNotificationHandler.scheduleNotification(2030, 1, 2, 3, 4, 5, "2", "t2", "b2");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        Calendar when = Calendar.getInstance();
        when.set(2030, Calendar.JANUARY, 2, 3, 4, 5);
        // Compared in whole seconds because the Calendar keeps the current milliseconds.
        assertEquals(when.getTimeInMillis() / 1000, alarms.getNextAlarmClock().getTriggerTime() / 1000);
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Fires each alarm's PendingIntent by hand; the following idle lets the receivers post
            // their notifications.
            alarm.operation.send();
        }
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(manager).size());
        // The id string "2" becomes notification id 2 and also the "_2" suffix of the channel id.
        Notification second = shadowOf(manager).getNotification(2);
        assertEquals("t2", shadowOf(second).getContentTitle().toString());
        assertEquals("b2", shadowOf(second).getContentText().toString());
        assertEquals(com.calvotor.sennokaizoku.R.drawable.mark_icon, second.getSmallIcon().getResId());
        assertEquals("com.sennokanotification_channel_id_2", second.getChannelId());
        assertEquals(JackUnityActivity.class.getName(),
                shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());

        LocalNotificationHandler.clearAll();
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void localPushIntentServiceLogsIntent() {
        // handleIntent runs onHandleIntent synchronously, so its log entry is present at once.
        Robolectric.buildIntentService(LocalPushIntentService.class, new Intent("push")).create().handleIntent();
        assertEquals("onHandleIntent", ShadowLog.getLogsForTag("LocalPushIntentService").get(0).msg);
    }
}
