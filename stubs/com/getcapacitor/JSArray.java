// Stand-in for Capacitor's JSArray (Capacitor is not served by any registry here).
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray() {
        super();
    }

    public static JSArray from(JSONArray array) {
        JSArray out = new JSArray();
        for (int i = 0; i < array.length(); i++) {
            out.put(array.opt(i));
        }
        return out;
    }
}
