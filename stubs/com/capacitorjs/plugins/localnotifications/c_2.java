// Stand-in for the R8 API-26 outline class com.capacitorjs.plugins.localnotifications.c_2 (the jealousy channel creation).
package com.capacitorjs.plugins.localnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;

public final class c_2 {
    public static void k() {
    }

    public static NotificationChannel y() {
        return new NotificationChannel("skin_jealousy", "TA 吃醋提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }
}
