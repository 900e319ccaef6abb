/*
 * Tests the SkinRender plugin on a set-up MainActivity, checking its effects in the diagnostics
 * SharedPreferences. recordEvent must keep only known kinds, pages and error names.
 * setReducedEffects and getState report the reduced-effects flag. A renderer-gone callback on the
 * WebView client turns effects down only when the renderer crashed, and writes renderer and report
 * entries. copyDiagnostics must put a full report on the clipboard, and repaint must resolve even
 * on a bridge without a WebView. Each call is followed by idling the main looper, so work posted
 * there is done before results are read.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderPluginTest {
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = SkinStartupHelper.getDiagnosticsPrefs(activity);
    }

    private PluginCall call(Bridge bridge, String method, String options) throws Exception {
        PluginCall call = bridge.call("SkinRender", method, new JSObject(options));
        // Idling runs whatever the plugin posted to the main thread, so the prefs and the call
        // state are final when they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    private PluginCall call(String method, String options) throws Exception {
        return call(activity.getBridge(), method, options);
    }

    @Test
    public void recordEventKeepsKnownKindsPagesAndErrorNames() throws Exception {
        // An unknown kind is rejected, and nothing is written to "ui".
        assertEquals("Unknown event", call("recordEvent", "{\"kind\":\"scroll\",\"page\":\"home\"}").getRejectMessage());
        assertNull(prefs.getString("ui", null));
        // An unknown page is stored as page=unknown in both "ui" and "uiError", while the error
        // name TypeError is kept.
        assertTrue(call("recordEvent", "{\"kind\":\"javascript_error\",\"page\":\"secret\",\"error\":\"TypeError\"}").isResolved());
        assertTrue(prefs.getString("ui", "").endsWith(",event=javascript_error,page=unknown"));
        assertTrue(prefs.getString("uiError", "").endsWith(",page=unknown,error=TypeError"));
        // After this call "uiError" still ends with TypeError, so this call's error is not stored.
        call("recordEvent", "{\"kind\":\"ready\",\"page\":\"chat\",\"error\":\"MyError\"}");
        assertTrue(prefs.getString("ui", "").endsWith(",event=ready,page=chat"));
        assertTrue(prefs.getString("uiError", "").endsWith(",error=TypeError"));
    }

    private boolean rendererGone(boolean crashed) {
        WebView webView = activity.getBridge().getWebView();
        // Calls the client's onRenderProcessGone directly with a hand-made detail and returns
        // whatever the client reports.
        return shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return crashed;
            }

            @Override
            public int rendererPriorityAtExit() {
                // This value shows up below as rendererPriority=2.
                return 2;
            }
        });
    }

    @Test
    public void reducedEffectsNeedsEnabledAndFollowsRendererCrash() throws Exception {
        // A call without "enabled" is rejected.
        assertEquals("enabled is required", call("setReducedEffects", "{}").getRejectMessage());
        assertTrue(call("setReducedEffects", "{\"enabled\":true}").getResolvedData().getBoolean("reducedEffects"));
        assertTrue(call("getState", "{}").getResolvedData().getBoolean("reducedEffects"));

        // Clears the prefs so the flag is unset before the renderer cases; commit writes
        // synchronously.
        prefs.edit().clear().commit();
        // A renderer that went away without crashing is handled (true), but does not turn
        // reducedEffects on.
        assertTrue(rendererGone(false));
        assertFalse(call("getState", "{}").getResolvedData().getBoolean("reducedEffects"));
        // A crash turns reducedEffects on and writes a renderer entry that starts with the
        // priority and a report entry that starts with the reason.
        assertTrue(rendererGone(true));
        assertTrue(call("getState", "{}").getResolvedData().getBoolean("reducedEffects"));
        assertTrue(prefs.getString("renderer", "").startsWith("rendererPriority=2\n"));
        assertTrue(prefs.getString("report", "").startsWith("reason=webview_renderer_crashed\n"));
    }

    @Test
    public void copyDiagnosticsPutsTheReportOnTheClipboard() throws Exception {
        call("recordEvent", "{\"kind\":\"ready\",\"page\":\"home\"}");
        // The failure is recorded after the ready event, so the report can include the UI state at
        // failure time.
        SkinStartupHelper.recordFailure(activity, "web_app_startup_timeout", null);
        assertTrue(call("copyDiagnostics", "{}").isResolved());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // Each fragment must appear; it is passed as the assert message, so a failure names the
        // missing one.
        for (String part : new String[] {"device=", "app=", "webview=", "reason=web_app_startup_timeout", "uiAtFailure=time="}) {
            assertTrue(part, report.contains(part));
        }
        assertTrue(report.contains(",event=ready,page=home"));
    }

    @Test
    public void repaintResolvesWithOrWithoutWebView() throws Exception {
        assertTrue(call("repaint", "{}").isResolved());
        // This Bridge is built with a null second argument and registers only SkinRenderPlugin;
        // repaint must still resolve on it, which is the without-WebView case.
        Bridge noWebView = new Bridge(activity, null);
        noWebView.registerPlugin(SkinRenderPlugin.class);
        assertTrue(call(noWebView, "repaint", "{}").isResolved());
    }
}
