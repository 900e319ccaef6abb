// Stand-in for AndroidX core's ActivityRecreator: the main handler and the hidden members it reaches by reflection (null when absent).
package restart;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class ActivityRestarter {
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());
    public static final Field TOKEN_FIELD = field("mToken");
    public static final Field THREAD_FIELD = field("mMainThread");
    public static final Method STOP_METHOD_PRIMARY = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method STOP_METHOD_FALLBACK = method("performStopActivity", IBinder.class, boolean.class);
    // Only API 26 and 27 relaunch through the activity thread.
    public static final Method RELAUNCH_METHOD = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27
            ? method("requestRelaunchActivity", IBinder.class, List.class, List.class, int.class, boolean.class,
                    android.content.res.Configuration.class, android.content.res.Configuration.class, boolean.class, boolean.class)
            : null;

    private static Field field(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(String name, Class<?>... types) {
        try {
            Method method = Class.forName("android.app.ActivityThread").getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
