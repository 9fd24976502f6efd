package com.tapjoy;

import android.content.Context;

import java.util.Map;

/** Stand-in for the Tapjoy SDK: logs the push data it is handed under the tag "Tapjoy". */
public class Tapjoy {
    public static void setReceiveRemoteNotification(Context context, Map<String, String> data) {
        android.util.Log.i("Tapjoy", "setReceiveRemoteNotification " + data);
    }
}
