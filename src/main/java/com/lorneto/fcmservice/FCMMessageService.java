/*
 * Receives Firebase Cloud Messaging messages and passes each message's data payload to Tapjoy,
 * along with the application context.
 */
package com.lorneto.fcmservice;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tapjoy.Tapjoy;

/**
 * FCMの受信を受け取るサービスクラス
 */
public class FCMMessageService extends FirebaseMessagingService {

    /**
     * 通知を受け取った際に呼ばれる
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Tapjoy.setReceiveRemoteNotification(getApplicationContext(), message.getData());
    }
}
