package jp.co.calvotor.sgn.jack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;

/**
 * Broadcast Receiver that forwards the received intent to the AdjustReferrerReceiver.
 */
public class AdjustInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Each broadcast gets a fresh AdjustReferrerReceiver, so no state carries over between
        // install broadcasts.
        AdjustReferrerReceiver receiver = new AdjustReferrerReceiver();
        receiver.onReceive(context, intent);
    }
}
