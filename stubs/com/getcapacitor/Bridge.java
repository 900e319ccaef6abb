// Stand-in for Capacitor's Bridge (Capacitor is not served by any registry here): holds the WebView and the
// plugins, dispatches web-layer calls to @PluginMethod methods and hands results and events to its listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class Bridge {
    /** Whoever plays the web layer: gets every result and event the web layer would. */
    public interface Listener {
        default void onResolve(PluginCall call, JSObject data) {
        }

        default void onReject(PluginCall call, String message) {
        }

        default void onPluginEvent(String pluginId, String eventName, JSObject data) {
        }

        default void onWindowEvent(String eventName, String data) {
        }
    }

    private final Activity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new LinkedHashMap<>();
    private final List<WebViewListener> webViewListeners = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<JSObject> events = new ArrayList<>();
    private final Map<Integer, Object[]> permissionCalls = new HashMap<>();
    private int nextPermissionCode = 9000;

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
        if (webView != null) {
            // This client only reports a lost render process to the listeners, whereas Capacitor's
            // BridgeWebViewClient also serves the app's local content.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    boolean handled = false;
                    for (WebViewListener listener : webViewListeners) {
                        handled |= listener.onRenderProcessGone(view, detail);
                    }
                    return handled;
                }
            });
        }
    }

    public WebView getWebView() {
        return webView;
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addWebViewListener(WebViewListener listener) {
        webViewListeners.add(listener);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Creates and loads the plugin; a plugin that fails to load is logged and left out, as Capacitor does. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            PluginHandle handle = new PluginHandle(this, pluginClass);
            plugins.put(handle.getId(), handle);
        } catch (Exception e) {
            Log.e("Capacitor", "NativePlugin " + pluginClass.getName() + " failed to load", e);
        }
    }

    public Collection<PluginHandle> getPlugins() {
        return plugins.values();
    }

    /** The web layer's call: runs pluginId.methodName with the options on this thread and returns the call. */
    public PluginCall call(String pluginId, String methodName, JSObject options) {
        // Plugin methods run on the calling thread here, while Capacitor's Bridge posts each call
        // to its own background plugin thread.
        PluginCall call = new PluginCall(this, pluginId, methodName, options);
        PluginHandle handle = plugins.get(pluginId);
        if (handle == null) {
            call.reject(pluginId + " plugin is not implemented on android", "UNIMPLEMENTED", null);
        } else if (!handle.invoke(methodName, call)) {
            call.reject(pluginId + "." + methodName + "() is not implemented on android", "UNIMPLEMENTED", null);
        }
        return call;
    }

    void onCallResolved(PluginCall call, JSObject data) {
        for (Listener listener : listeners) {
            listener.onResolve(call, data);
        }
    }

    void onCallRejected(PluginCall call, String message) {
        for (Listener listener : listeners) {
            listener.onReject(call, message);
        }
    }

    public void notifyListeners(String pluginId, String eventName, JSObject data) {
        record(pluginId + "." + eventName, data);
        for (Listener listener : listeners) {
            listener.onPluginEvent(pluginId, eventName, data);
        }
    }

    public void triggerWindowJSEvent(String eventName, String data) {
        String js = "window.Capacitor.triggerEvent(" + JSONObject.quote(eventName) + ", \"window\", " + data + ")";
        if (webView != null) {
            activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
        }
        record(eventName, data);
        for (Listener listener : listeners) {
            listener.onWindowEvent(eventName, data);
        }
    }

    private void record(String eventName, Object data) {
        synchronized (events) {
            events.add(new JSObject().put("event", eventName).put("data", data));
        }
    }

    /** Every plugin event and window event so far, as {event, data}. */
    public List<JSObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    synchronized int savePermissionCall(Plugin plugin, PluginCall call, String callbackName) {
        int code = nextPermissionCode++;
        permissionCalls.put(code, new Object[] {plugin, call, callbackName});
        return code;
    }

    public void onRequestPermissionsResult(int requestCode) {
        Object[] pending;
        synchronized (this) {
            pending = permissionCalls.remove(requestCode);
        }
        if (pending != null) {
            ((Plugin) pending[0]).runPermissionCallback((String) pending[2], (PluginCall) pending[1]);
        }
    }

    void onResume() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnResume();
        }
    }

    void onPause() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnPause();
        }
    }

    void onDestroy() {
        for (PluginHandle handle : plugins.values()) {
            handle.getInstance().handleOnDestroy();
        }
    }
}
