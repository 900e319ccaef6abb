// Stand-in for Capacitor's PluginCall (Capacitor is not served by any registry here).
package com.getcapacitor;

import org.json.JSONArray;

public class PluginCall {
    private final Bridge bridge;
    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private boolean keepAlive;
    private boolean settled;
    private JSObject resolvedData;
    private String rejectMessage;
    private String rejectCode;
    private Exception rejectException;

    public PluginCall(JSObject data) {
        this(null, null, null, data);
    }

    public PluginCall(Bridge bridge, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data != null ? data : new JSObject();
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key) {
        return getInt(key, null);
    }

    public Integer getInt(String key, Integer defaultValue) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Float getFloat(String key) {
        return getFloat(key, null);
    }

    public Float getFloat(String key, Float defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).floatValue() : defaultValue;
    }

    public Double getDouble(String key) {
        return getDouble(key, null);
    }

    public Double getDouble(String key, Double defaultValue) {
        Object value = data.opt(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public JSArray getArray(String key) {
        return getArray(key, null);
    }

    public JSArray getArray(String key, JSArray defaultValue) {
        Object value = data.opt(key);
        if (value instanceof JSArray) {
            return (JSArray) value;
        }
        return value instanceof JSONArray ? JSArray.from((JSONArray) value) : defaultValue;
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = Boolean.TRUE.equals(keepAlive);
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        // The outcome is only stored and passed to the bridge listeners, while Capacitor's
        // PluginCall sends it to the web layer through its message handler.
        synchronized (this) {
            settled = true;
            resolvedData = result != null ? result : new JSObject();
            notifyAll();
        }
        if (bridge != null) {
            bridge.onCallResolved(this, resolvedData);
        }
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code, Exception ex) {
        synchronized (this) {
            settled = true;
            rejectMessage = message;
            rejectCode = code;
            rejectException = ex;
            notifyAll();
        }
        if (bridge != null) {
            bridge.onCallRejected(this, message);
        }
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    public synchronized boolean isResolved() {
        return resolvedData != null;
    }

    public synchronized JSObject getResolvedData() {
        return resolvedData;
    }

    public synchronized String getRejectMessage() {
        return rejectMessage;
    }

    public synchronized String getRejectCode() {
        return rejectCode;
    }

    public synchronized Exception getRejectException() {
        return rejectException;
    }
}
