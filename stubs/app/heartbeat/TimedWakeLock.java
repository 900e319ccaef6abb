// Stand-in for Play services' stats WakeLock: a counted hold on a PowerManager wake lock, released when the count drops to zero.
package app.heartbeat;

import android.content.Context;
import android.os.PowerManager;

public class TimedWakeLock {
    public final Object lock = new Object();
    public String tag;
    public int count;
    private final PowerManager.WakeLock wakeLock;

    public TimedWakeLock(Context context, String tag) {
        this.tag = tag;
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
        wakeLock.setReferenceCounted(false);
    }

    public void acquire() {
        synchronized (lock) {
            count++;
            wakeLock.acquire();
        }
    }

    public boolean isHeld() {
        return wakeLock.isHeld();
    }

    /** Drops the per-caller holds; this stand-in tracks none, so the OS lock stays as it is. */
    public void releaseAll() {
    }

    public void releaseOnce() {
        synchronized (lock) {
            count--;
            if (count <= 0) {
                count = 0;
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }
}
