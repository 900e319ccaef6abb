// Stand-in for AndroidX Activity's back-invoker observer: hands the activity's OnBackInvokedDispatcher to the dispatcher.
package androidx.activity;

import android.os.Build;

import ui.window.HostActivity;

public final class BackInvokerObserver implements Runnable {
    private final OnBackPressedDispatcher dispatcher;
    private final HostActivity activity;

    public BackInvokerObserver(OnBackPressedDispatcher dispatcher, HostActivity activity) {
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
