// Stand-in for Firebase Messaging's proxy-notification initializer runnable (obfuscated as com.getcapacitor.plugin.f).
package com.getcapacitor.plugin;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class f implements Runnable {
    private final Context context;
    private final boolean enable;
    private final b3.j_2 completion;

    public f(Context context, boolean enable, b3.j_2 completion) {
        this.context = context;
        this.enable = enable;
        this.completion = completion;
    }

    @Override
    public void run() {
        try {
            d6.b_2.n(context).edit().putBoolean("proxy_notification_initialized", true).apply();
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
