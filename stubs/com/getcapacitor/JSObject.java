// Stand-in for Capacitor's JSObject (Capacitor is not served by any registry here).
package com.getcapacitor;

import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    public static JSObject fromJSONObject(JSONObject obj) throws JSONException {
        JSObject out = new JSObject();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            out.put(key, obj.opt(key));
        }
        return out;
    }

    @Override
    public String getString(String key) {
        // Non-string values give null here, while Capacitor's JSObject returns them coerced to a
        // string.
        Object value = opt(key);
        return value instanceof String ? (String) value : null;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    public JSObject put(String key, String value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            // Throws here, where Capacitor's JSObject swallows the JSONException.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
