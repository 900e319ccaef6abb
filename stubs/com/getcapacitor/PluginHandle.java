// Stand-in for Capacitor's PluginHandle (Capacitor is not served by any registry here).
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class PluginHandle {
    private final String id;
    private final Plugin instance;
    private final Map<String, PluginMethodHandle> methods = new LinkedHashMap<>();

    public PluginHandle(Bridge bridge, Class<? extends Plugin> pluginClass) throws ReflectiveOperationException {
        CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
        // A class without @CapacitorPlugin falls back to its simple name here, while Capacitor
        // refuses a class that lacks its plugin annotations.
        id = annotation != null && !annotation.name().isEmpty() ? annotation.name() : pluginClass.getSimpleName();
        for (Method method : pluginClass.getMethods()) {
            if (method.isAnnotationPresent(PluginMethod.class)) {
                methods.put(method.getName(), new PluginMethodHandle(method));
            }
        }
        instance = pluginClass.getDeclaredConstructor().newInstance();
        instance.setBridge(bridge);
        instance.load();
    }

    public String getId() {
        return id;
    }

    public Plugin getInstance() {
        return instance;
    }

    public Collection<PluginMethodHandle> getMethods() {
        return methods.values();
    }

    /** Runs the @PluginMethod; false when the plugin has no such method. Exceptions it throws are rethrown unchecked. */
    public boolean invoke(String methodName, PluginCall call) {
        PluginMethodHandle handle = methods.get(methodName);
        if (handle == null) {
            // Capacitor's PluginHandle throws InvalidPluginMethodException here instead.
            return false;
        }
        try {
            handle.getMethod().invoke(instance, call);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return true;
    }
}
