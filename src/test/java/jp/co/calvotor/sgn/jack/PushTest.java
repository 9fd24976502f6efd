/*
 * Robolectric tests of the push and install paths. Token refresh goes through
 * MyInstanceIDListenerService, which starts RegistrationIntentService, and the outcome is read
 * from the last "Pnote" log entry. FCM data messages sent to two FirebaseMessagingService classes
 * must each reach Tapjoy. An install-referrer broadcast must be saved for Adjust.
 */
package jp.co.calvotor.sgn.jack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the sender id, starts the listener service, asserts that it started
     * RegistrationIntentService, and runs that intent service synchronously. It returns the newest
     * "Pnote" log message, which carries the registration result.
     */
    private String registerWithSender(String sender) {
        AppPreference.SetPnoteDef("app", sender, "secret", "noah");
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        return ShadowLog.getLogsForTag("Pnote").get(ShadowLog.getLogsForTag("Pnote").size() - 1).msg;
    }

    @Test
    public void tokenRefreshRegistersForSender() throws Exception {
        // The expected token is fetched with the same sender and the scope "GCM", so the test
        // holds whatever token InstanceID returns.
        assertEquals("GCM Registration Token: " + InstanceID.getInstance(app).getToken("sender-9", "GCM", null),
                registerWithSender("sender-9"));
    }

    @Test
    public void tokenRefreshWithoutSenderLogsFailure() {
        // An empty sender id must make registration fail with this message.
        assertEquals("Failed to complete token refresh", registerWithSender(""));
    }

    @Test
    public void pushDataReachesTapjoyFromBothServices() {
        Bundle data = new Bundle();
        data.putString("campaign", "spring");
        FirebaseMessagingService[] services = {
            Robolectric.buildService(com.calvotor.sennokaizoku.FCMMessageService.class).create().get(),
            Robolectric.buildService(com.lorneto.fcmservice.FCMMessageService.class).create().get()};
        for (FirebaseMessagingService service : services) {
            // Both services get the same message, and each must log once, so the count is 2.
            service.onMessageReceived(new RemoteMessage(data));
        }
        assertEquals(2, ShadowLog.getLogsForTag("Tapjoy").stream()
                .filter(l -> l.msg.equals("setReceiveRemoteNotification {campaign=spring}")).count());
    }

    @Test
    public void installReferrerReachesAdjust() {
        // setPackage limits the broadcast to the app's own receivers, and the idle below delivers
        // it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.contains("referrer saved for launch")));
        assertTrue(app.getSharedPreferences("adjust_preferences", Context.MODE_PRIVATE).getAll().toString().contains("utm_source=test"));
    }
}
