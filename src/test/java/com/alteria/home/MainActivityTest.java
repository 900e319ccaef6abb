/*
 * Robolectric tests of MainActivity startup: every skin plugin is registered, a startup probe
 * checks the web layer and falls back to a recovery screen, and launch-intent extras are
 * forwarded. The probe evaluates a JavaScript boot flag on the bridge's WebView through the main
 * looper. On timeout it finishes the activity and records a failure in the diagnostics preferences
 * from SkinStartupHelper. That record stays pending across launches, so the next launch of the
 * same version goes straight to recovery. Launch and new intents feed both the SkinNotify
 * pending-tap store and SkinPush tap events.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences diagnostics() {
        // These are the same preferences the activity writes, so tests can both read the failure
        // record and edit it to simulate another version.
        return SkinStartupHelper.getDiagnosticsPrefs(app);
    }

    @Test
    public void everySkinPluginIsRegisteredAndCallable() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // One cheap method per plugin, each expected to resolve with empty options; the size check
        // below means a newly registered plugin also needs a row here.
        String[][] calls = {
            {"SkinAppLauncher", "listApps"}, {"SkinAppLock", "getStatus"}, {"SkinMedia", "isPermitted"},
            {"SkinNotify", "consumePendingCall"}, {"SkinProactive", "status"}, {"SkinPush", "getToken"},
            {"SkinRender", "getState"}, {"SkinVoice", "getElevenLabsConfig"}, {"SkinContinuousRuntime", "configure"},
        };
        assertEquals(calls.length, bridge.getPlugins().size());
        for (String[] c : calls) {
            PluginCall call = bridge.call(c[0], c[1], new JSObject());
            // Some methods may settle on a task posted to the main looper, so the looper is
            // drained before each call is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(c[0] + "." + c[1] + " rejected: " + call.getRejectMessage(), call.isResolved());
        }
    }

    @Test
    public void startupProbeTimeoutOpensRecoveryAndRecordsFailure() {
        // The characterId extra must be copied onto the recovery screen's intent.
        Intent launch = new Intent(app, MainActivity.class).putExtra("characterId", "c9");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // The web layer never reports __skinBootDone; the probe gives up after 60 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SkinStartupRecoveryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c9", next.getStringExtra("characterId"));
        assertTrue(activity.isFinishing());
        // The failure is stored as pending with a report whose first line names the reason, ending
        // in a newline.
        assertTrue(diagnostics().getBoolean("pending", false));
        assertTrue(diagnostics().getString("report", "").startsWith("reason=web_app_startup_timeout\n"));

        // The next launch of the same version goes straight to the recovery screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        // No time passes here, so the recovery start comes from the stored failure, not from a new
        // probe timeout.
        assertEquals(SkinStartupRecoveryActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A failure recorded by another version is dropped.
        diagnostics().edit().putInt("failureVersion", 999).commit();
        // Setting failureVersion to a value that differs from the running version makes startup
        // discard the record: the activity keeps running and pending is cleared.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertFalse(diagnostics().getBoolean("pending", true));
    }

    @Test
    public void probeAnsweredTrueEndsTheCheck() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // After 3 s the probe has evaluated its expression at least once; the script text must
        // match exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("window.__skinBootDone === true", webView.getLastEvaluatedJavascript());
        // Any answer other than "true" leaves the check pending, so the probe keeps polling.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.startupCheckPending);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Each poll installs a new callback, so the callback from the latest evaluation is the one
        // answered here.
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.startupCheckPending);
        // 70 s is past the 60 s limit, so a timer left running would have set startupFailed and
        // started recovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertFalse(activity.startupFailed);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchExtrasReachBothPendingTapStores() {
        Intent launch = new Intent(app, MainActivity.class).putExtra("characterId", "c7");
        // A characterId extra on the launch intent is kept as a pending notification tap, which
        // SkinNotify returns when asked.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Bridge bridge = controller.get().getBridge();
        PluginCall tap = bridge.call("SkinNotify", "consumePendingNotificationTap", new JSObject());
        assertEquals("c7", tap.getResolvedData().getString("characterId"));

        // The skinPushTap flag marks a push tap; pushKind, pushCharacterId and pushPendingId map
        // to the event's kind, characterId and pendingId fields.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("skinPushTap", true)
            .putExtra("pushKind", "message").putExtra("pushCharacterId", "c9").putExtra("pushPendingId", "p1"));
        // Event delivery may be posted to the main looper, so it is drained before the newest
        // event is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSObject event = bridge.getEvents().get(bridge.getEvents().size() - 1);
        assertEquals("SkinPush.pushTap", event.getString("event"));
        JSObject data = (JSObject) event.opt("data");
        assertEquals("message|c9|p1", data.getString("kind") + "|" + data.getString("characterId") + "|" + data.getString("pendingId"));
        // Handled extras are removed, so a recreate does not replay them.
        assertFalse(controller.get().getIntent().hasExtra("pushKind"));
    }
}
