package com.alteria.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.ValueCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (not a test): launches MainActivity under Robolectric and plays the web layer.
 * It reads plugin calls, one a line ("SkinRender.getState {}"), from the file named by the first
 * argument (or stdin for "-" or none), sends each through the Bridge, runs the main looper until the
 * call settles or -Dskin.callTimeoutMs (default 20000) passes, and prints one JSON line per result
 * and per event. Blank lines and lines starting with '#' are skipped.
 */
public final class StartCommand {
    static final PrintStream OUT = System.out;
    static volatile long lastPrintAt = System.currentTimeMillis();

    public static void main(String[] args) {
        System.setProperty("skin.calls", args.length > 0 ? args[0] : "-");
        Result result = new JUnitCore().run(Host.class);
        result.getFailures().forEach(f -> f.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static synchronized void print(JSONObject line) {
        OUT.println(line.toString());
        OUT.flush();
        lastPrintAt = System.currentTimeMillis();
    }

    static Object jsonOrText(String data) {
        try {
            return new JSONObject(data);
        } catch (Exception notAnObject) {
            return data;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            // The user allows every permission the manifest asks for, notification access and the accessibility service.
            String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, SkinMediaListenerService.class).flattenToString());
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, SkinAppLockService.class).flattenToString());
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            VoiceHost.install(app);

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Bridge bridge = activity.getBridge();
            // The web app has booted: the startup probe's "window.__skinBootDone === true" answers true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
            ValueCallback<String> probe = shadowOf(bridge.getWebView()).getLastEvaluatedJavascriptCallback();
            if (probe != null) {
                probe.onReceiveValue("true");
            }
            bridge.addListener(new Bridge.Listener() {
                @Override
                public void onResolve(PluginCall call, JSObject data) {
                    print(new JSObject().put("call", name(call)).put("resolve", data));
                }

                @Override
                public void onReject(PluginCall call, String message) {
                    print(new JSObject().put("call", name(call)).put("reject", message == null ? JSONObject.NULL : message));
                }

                @Override
                public void onPluginEvent(String pluginId, String eventName, JSObject data) {
                    print(new JSObject().put("event", pluginId + "." + eventName).put("data", data));
                }

                @Override
                public void onWindowEvent(String eventName, String data) {
                    print(new JSObject().put("event", eventName).put("data", jsonOrText(data)));
                }
            });

            long timeoutMs = Long.getLong("skin.callTimeoutMs", 20000L);
            String source = System.getProperty("skin.calls", "-");
            try (BufferedReader reader = "-".equals(source)
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : new BufferedReader(new FileReader(source, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    int space = line.indexOf(' ');
                    String target = space < 0 ? line : line.substring(0, space);
                    String options = space < 0 ? "{}" : line.substring(space + 1).trim();
                    int dot = target.lastIndexOf('.');
                    PluginCall call;
                    try {
                        JSObject data = JSObject.fromJSONObject(new JSONObject(options.isEmpty() ? "{}" : options));
                        call = bridge.call(target.substring(0, Math.max(dot, 0)), target.substring(dot + 1), data);
                    } catch (Exception e) {
                        print(new JSObject().put("call", target).put("error", String.valueOf(e)));
                        continue;
                    }
                    long deadline = System.currentTimeMillis() + timeoutMs;
                    while (!call.isSettled() && System.currentTimeMillis() < deadline) {
                        runLooper(50);
                    }
                    if (!call.isSettled()) {
                        print(new JSObject().put("call", target).put("timeout", timeoutMs));
                    }
                }
            }
            // Late events of the last calls (e.g. speech that ends after its call resolved): run until 10 s pass quietly
            // (the fallback recording gives up after 8 s without speech).
            long end = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() - lastPrintAt < 10000 && System.currentTimeMillis() < end) {
                runLooper(50);
            }
        }

        private static String name(PluginCall call) {
            return call.getPluginId() + "." + call.getMethodName();
        }

        /** Lets background threads work, then runs what is due on the main looper, the clock moved on as far. */
        private static void runLooper(long millis) throws InterruptedException {
            Thread.sleep(millis);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        }
    }
}
