// Stand-in for AndroidX core's ActivityRecreator posted steps: kind 18 records the recreating token, kind 19 unregisters the callbacks.
package callbacks;

import android.app.Application;

import restart.RecreateCallbacks;

public class PostedAction implements Runnable {
    private final Object a;
    private final Object b;
    private final int kind;

    public PostedAction(Object a, Object b, int kind, boolean unused) {
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 18) {
            ((RecreateCallbacks) a).currentlyRecreatingToken = b;
        } else {
            ((Application) a).unregisterActivityLifecycleCallbacks((RecreateCallbacks) b);
        }
    }
}
