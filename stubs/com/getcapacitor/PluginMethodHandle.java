// Stand-in for Capacitor's PluginMethodHandle (Capacitor is not served by any registry here).
package com.getcapacitor;

import java.lang.reflect.Method;

public class PluginMethodHandle {
    private final Method method;

    public PluginMethodHandle(Method method) {
        this.method = method;
    }

    public String getName() {
        return method.getName();
    }

    public String getReturnType() {
        return "promise";
    }

    public Method getMethod() {
        return method;
    }
}
