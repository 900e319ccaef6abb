// Stand-in for Capacitor's Logger (Capacitor is not served by any registry here).
package com.getcapacitor;

import android.util.Log;

public class Logger {
    public static void warn(String message) {
        Log.w("Capacitor", message);
    }

    public static void error(String message) {
        Log.e("Capacitor", message);
    }
}
