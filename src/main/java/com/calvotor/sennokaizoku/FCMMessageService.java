/*
 * Forwards each incoming Firebase push message to Tapjoy, extending the Firebase C++ listener
 * service.
 */
package com.calvotor.sennokaizoku;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.messaging.cpp.ListenerService;
import com.tapjoy.Tapjoy;

public class FCMMessageService extends ListenerService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Only the message's data map goes to Tapjoy; its other fields are not passed on.
        Tapjoy.setReceiveRemoteNotification(getApplicationContext(), remoteMessage.getData());
    }
}
