/*
 * A Robolectric shadow of ActivityManager whose getProcessMemoryInfo reports every requested pid
 * as using the JVM's current heap, in kB.
 */
package device;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** The device's part that Robolectric lacks: this process's memory, taken from the JVM, in kB. */
@Implements(ActivityManager.class)
public class DeviceActivityManager extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Runtime runtime = Runtime.getRuntime();
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Used heap is total minus free, divided by 1024. For example, 200 MB used gives
            // 204800. Every pid gets the same figure.
            infos[i].dalvikPss = (int) ((runtime.totalMemory() - runtime.freeMemory()) / 1024);
        }
        return infos;
    }
}
