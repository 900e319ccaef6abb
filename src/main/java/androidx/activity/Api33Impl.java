/*
 * Thin static wrappers that forward to API 33 framework calls on an activity, accessibility node
 * or bundle. The back-callback pair takes untyped Objects and casts them, so callers can hold a
 * dispatcher and callback without naming the API 33 types.
 */
package androidx.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import kotlin.jvm.internal.Intrinsics;

import results.ActivityOutcome;

/**
 * These helpers call methods added in API 33; callers must check the SDK level first.
 */
public abstract class Api33Impl {
    public static OnBackInvokedDispatcher getOnBackInvokedDispatcher(Activity activity) {
        OnBackInvokedDispatcher onBackInvokedDispatcher = activity.getOnBackInvokedDispatcher();
        // Throws at once if the platform returned null, so callers never receive a null
        // dispatcher.
        Intrinsics.checkNotNullExpressionValue(onBackInvokedDispatcher, "getOnBackInvokedDispatcher(...)");
        return onBackInvokedDispatcher;
    }

    public static boolean isTextSelectable(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.isTextSelectable();
    }

    public static String getUniqueId(AccessibilityNodeInfo accessibilityNodeInfo) {
        return accessibilityNodeInfo.getUniqueId();
    }

    /**
     * Registers at priority 0, the default priority; an argument of the wrong type fails with
     * ClassCastException at the cast.
     */
    public static void registerOnBackInvokedCallback(Object dispatcher, Object callback) {
        // Both arguments are checked before the casts, so a null fails with the parameter's name
        // rather than at the cast.
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(callback, "callback");
        ((OnBackInvokedDispatcher) dispatcher).registerOnBackInvokedCallback(0, (OnBackInvokedCallback) callback);
    }

    public static void unregisterOnBackInvokedCallback(Object dispatcher, Object callback) {
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(callback, "callback");
        ((OnBackInvokedDispatcher) dispatcher).unregisterOnBackInvokedCallback((OnBackInvokedCallback) callback);
    }

    public static Object getParcelable(Bundle bundle, String key) {
        // Returns null when the key is absent or holds a value of another type.
        return bundle.getParcelable(key, ActivityOutcome.class);
    }
}
