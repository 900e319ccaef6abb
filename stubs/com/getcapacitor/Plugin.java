// Stand-in for Capacitor's Plugin base class (Capacitor is not served by any registry here).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import java.lang.reflect.Method;

public class Plugin {
    protected Bridge bridge;

    public void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public String getPluginId() {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : getClass().getSimpleName();
    }

    public void load() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnDestroy() {
    }

    /**
     * Every event goes to the bridge here, whether or not the web layer added a listener, while
     * Capacitor's Plugin delivers only to listeners registered for that event name.
     */
    public void notifyListeners(String eventName, JSObject data) {
        if (bridge != null) {
            bridge.notifyListeners(getPluginId(), eventName, data);
        }
    }

    private String[] permissionStrings(String alias) {
        CapacitorPlugin annotation = getClass().getAnnotation(CapacitorPlugin.class);
        if (annotation != null) {
            for (Permission permission : annotation.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission.strings();
                }
            }
        }
        return null;
    }

    private boolean allGranted(String[] strings) {
        for (String permission : strings) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public PermissionState getPermissionState(String alias) {
        String[] strings = permissionStrings(alias);
        if (strings == null) {
            return null;
        }
        // Never DENIED here, while Capacitor can report DENIED once the user has refused a
        // permission.
        return allGranted(strings) ? PermissionState.GRANTED : PermissionState.PROMPT;
    }

    /** Asks the activity for the alias' permissions; the named @PermissionCallback runs once they are answered. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        String[] strings = permissionStrings(alias);
        Activity activity = bridge != null ? bridge.getActivity() : null;
        if (strings == null || activity == null || allGranted(strings)) {
            runPermissionCallback(callbackName, call);
            return;
        }
        activity.requestPermissions(strings, bridge.savePermissionCall(this, call, callbackName));
    }

    void runPermissionCallback(String callbackName, PluginCall call) {
        try {
            Method method = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            method.setAccessible(true);
            method.invoke(this, call);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("No permission callback " + callbackName, e);
        }
    }
}
