/*
 * Robolectric tests that drive the SkinAppLauncher plugin through the bridge of a real
 * MainActivity. They cover listing launcher apps, opening an app by name, sending APK download
 * links and opening URLs. setUp registers two fake launcher apps before the activity is built. It
 * then clears the activity starts made during setup, so each test sees only the starts caused by
 * its own plugin calls. Each test checks the settled PluginCall and, where one is expected, the
 * next started activity.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherPluginTest {
    private Application app;
    private Bridge bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The apps are registered before buildActivity, so they already resolve when the bridge
        // and its plugins come up; "Camcorder" goes first, and "Cam" is a prefix of its label.
        installApp("com.example.camcorder", "Camcorder");
        installApp("com.example.cam", "Cam");
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // Without this, getNextStartedActivity could return an intent started during activity
        // setup instead of one started by a plugin call.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Registers the same ResolveInfo under two queries: the general MAIN/LAUNCHER intent, which a
     * listing resolves, and the same intent limited to one package, so a per-package launcher
     * lookup also finds it.
     */
    private void installApp(String pkg, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        // The activity name is built from the package, e.g. "com.example.cam" gives
        // "com.example.cam.Main".
        info.activityInfo.name = pkg + ".Main";
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(launcher).setPackage(pkg), info);
    }

    /**
     * The options string is parsed by the JSObject constructor, which can throw JSONException;
     * hence the throws clause on every test.
     */
    private PluginCall call(String method, String options) throws Exception {
        return bridge.call("SkinAppLauncher", method, new JSObject(options));
    }

    @Test
    public void listAppsListsLauncherApps() throws Exception {
        JSONArray apps = call("listApps", "{}").getResolvedData().getJSONArray("apps");
        StringBuilder listed = new StringBuilder();
        // Flattening each entry to "label=package;" lets one contains check verify both the order
        // and the pairing, and the assertion message prints the whole listing on failure.
        for (int i = 0; i < apps.length(); i++) {
            listed.append(apps.getJSONObject(i).getString("appName")).append('=')
                .append(apps.getJSONObject(i).getString("packageName")).append(';');
        }
        // This app's own launcher activity is listed too.
        assertEquals(3, apps.length());
        // Camcorder must come directly before Cam, in the same order the apps were registered in
        // setUp.
        assertTrue(listed.toString(), listed.toString().contains("Camcorder=com.example.camcorder;Cam=com.example.cam;"));
    }

    @Test
    public void openAppPrefersExactLabelAndRejectsBlankOrUnknown() throws Exception {
        // " CAM " is trimmed and matched without regard to case; "Camcorder" also contains "cam",
        // but the exact label "Cam" wins.
        assertEquals("com.example.cam", call("openApp", "{\"appName\":\" CAM \"}").getResolvedData().getString("packageName"));
        assertEquals("com.example.cam", shadowOf(app).getNextStartedActivity().getPackage());
        // "corder" equals no label, and only "Camcorder" contains it, so this checks the
        // partial-match fallback.
        assertEquals("Camcorder", call("openApp", "{\"appName\":\"corder\"}").getResolvedData().getString("appName"));
        // A name that is only spaces is treated as missing, not as a search for every app.
        assertEquals("没有指定要打开的 App", call("openApp", "{\"appName\":\"  \"}").getRejectMessage());
        assertEquals("手机上没有找到叫「Maps」的 App", call("openApp", "{\"appName\":\"Maps\"}").getRejectMessage());
    }

    @Test
    public void openDownloadAcceptsOnlyHttpLinks() throws Exception {
        assertEquals("APK 下载链接必须是 http 或 https 地址", call("openDownload", "{\"url\":\"ftp://x/a.apk\"}").getRejectMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The spaces around the URL are trimmed before the http/https check, so this call
        // resolves.
        assertTrue(call("openDownload", "{\"url\":\" http://x/a.apk \"}").isResolved());
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The download is not opened directly: it goes through a chooser whose EXTRA_INTENT
        // carries the trimmed URL as its data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://x/a.apk", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void openUrlAddsHttpsWithoutScheme() throws Exception {
        assertEquals("https://example.com/a", call("openUrl", "{\"url\":\"example.com/a\"}").getResolvedData().getString("url"));
        assertEquals("https://example.com/a", shadowOf(app).getNextStartedActivity().getDataString());
        // A URL that already has a scheme, even a custom one, is passed through unchanged.
        assertEquals("skin://chat", call("openUrl", "{\"url\":\"skin://chat\"}").getResolvedData().getString("url"));
        assertEquals("没有指定要打开的链接", call("openUrl", "{}").getRejectMessage());
    }
}
