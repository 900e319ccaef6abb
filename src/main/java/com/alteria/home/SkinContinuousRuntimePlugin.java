package com.alteria.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 持续运行时：开启后前台服务每分钟向 App 后端报到并拉取待办动作。
 * Settings live in the "skin_continuous_runtime" prefs: enabled, runtime_id, base_url, token.
 */
@CapacitorPlugin(name = "SkinContinuousRuntime")
public class SkinContinuousRuntimePlugin extends Plugin {
    static final String PREFS = "skin_continuous_runtime";

    public static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, SkinContinuousRuntimeService.class));
    }

    /** Stores the settings given (absent ones stay) and starts or stops the runtime. */
    @PluginMethod
    public void configure(PluginCall call) {
        Context context = getContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean on = call.getBoolean("enabled", enabled(context));
        SharedPreferences.Editor editor = prefs.edit().putBoolean("enabled", on);
        String runtimeId = call.getString("runtimeId", null);
        if (runtimeId != null) editor.putString("runtime_id", runtimeId);
        String baseUrl = call.getString("baseUrl", null);
        if (baseUrl != null) editor.putString("base_url", baseUrl);
        String token = call.getString("token", null);
        if (token != null) editor.putString("token", token);
        editor.commit();
        if (on) {
            start(context);
        } else {
            context.stopService(new Intent(context, SkinContinuousRuntimeService.class));
        }
        call.resolve();
    }
}
