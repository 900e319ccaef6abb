// Stand-in for AndroidX Activity's back-invoker observer (R8-renamed): hands the activity's OnBackInvokedDispatcher to the dispatcher.
package androidx.activity;

import android.os.Build;

import ui.window.HostActivity;

public final class f implements Runnable {
    private final e0_2 dispatcher;
    private final HostActivity activity;

    public f(e0_2 dispatcher, HostActivity activity) {
        this.dispatcher = dispatcher;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= 33) {
            dispatcher.invoker = Api33Impl.getOnBackInvokedDispatcher(activity);
        }
    }
}
