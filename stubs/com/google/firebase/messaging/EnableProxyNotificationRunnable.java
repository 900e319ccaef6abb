// Stand-in for Firebase Messaging's proxy-notification initializer runnable (ProxyNotificationInitializer.setEnableProxyNotification).
package com.google.firebase.messaging;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class EnableProxyNotificationRunnable implements Runnable {
    private final Context context;
    private final boolean enable;
    private final TaskCompletionSource completion;

    public EnableProxyNotificationRunnable(Context context, boolean enable, TaskCompletionSource completion) {
        this.context = context;
        this.enable = enable;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
            ProxyNotificationPreferences.getPreference(context).edit().putBoolean("proxy_notification_initialized", true).apply();
            if (Build.VERSION.SDK_INT >= 29) {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                if (enable) {
                    manager.setNotificationDelegate("com.google.android.gms");
                } else if ("com.google.android.gms".equals(manager.getNotificationDelegate())) {
                    manager.setNotificationDelegate(null);
                }
            }
        } finally {
            completion.trySetResult(null);
        }
    }
}
