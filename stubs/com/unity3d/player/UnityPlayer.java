package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's UnityPlayer: holds the current activity and, in place of the
 * engine's scripts, logs each message sent to them as one line under the tag "Unity".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String text) {
        android.util.Log.i("Unity", object + "." + method + "(" + text + ")");
    }
}
