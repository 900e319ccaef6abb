/*
 * Drives the SkinAppLock Capacitor plugin through MainActivity's bridge and a SkinAppLockService
 * fed with accessibility events, using Robolectric shadows for packages, settings, the main looper
 * and started activities. setUp clears the lock cover's static state, installs two launcher apps
 * and builds MainActivity. The helpers turn on the service in secure settings, connect it, and
 * send window-state events as if an app came to the front. Results are read back from resolved or
 * rejected plugin calls, from the next started activity, from the "skin_app_lock" preferences and
 * from service fields. The local time zone is shifted to place "now" at a chosen minute and is
 * restored after each test.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private static final String WEIBO = "com.example.weibo";
    /**
     * The default zone is captured when the test instance is created, so tearDown can undo any
     * shift made by setLocalMinute.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private ActivityController<MainActivity> main;
    private SkinAppLockService svc;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These static fields on SkinAppLockActivity would otherwise carry a blocked package or
        // live cover from one test into the next.
        SkinAppLockActivity.pendingBlockedPackage = null;
        SkinAppLockActivity.activeInstance = new WeakReference(null);
        installApp(WEIBO, "Weibo");
        installApp("com.example.music", "Music");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Activities started while MainActivity was set up are cleared, so nextStarted returns
        // only what the test itself causes.
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The app is installed with a label and also registered as a MAIN/LAUNCHER resolve target;
     * lockApps finds it by that label, and the lowercase "weibo" in one test resolves to it too.
     */
    private void installApp(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = label;
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The call returns before the plugin finishes, so the main looper is idled first; the settled
     * check names the method if the call never resolved or rejected.
     */
    private PluginCall call(String method, String json) throws Exception {
        PluginCall c = main.get().getBridge().call("SkinAppLock", method, new JSObject(json));
        idle();
        assertTrue(method, c.isSettled());
        return c;
    }

    private JSObject ok(String method, String json) throws Exception {
        PluginCall c = call(method, json);
        // Passing the reject message as the assertion text shows why a call that should have
        // resolved was rejected.
        assertNull(c.getRejectMessage(), c.getRejectMessage());
        return c.getResolvedData();
    }

    private void enableAccessibility() {
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        // Both the global accessibility switch and this service's component name must be set
        // before the service is treated as enabled.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.alteria.home/com.alteria.home.SkinAppLockService");
    }

    private void connect() {
        enableAccessibility();
        svc = Robolectric.setupService(SkinAppLockService.class);
        // onServiceConnected is called by hand after setupService, then idled, so tasks it posts
        // on the main looper have run before the test continues.
        svc.onServiceConnected();
        idle();
    }

    private void open(String pkg) {
        // A TYPE_WINDOW_STATE_CHANGED event carrying the package and a class name stands in for
        // that app's window coming to the front.
        AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        e.setPackageName(pkg);
        e.setClassName(pkg + ".Main");
        svc.onAccessibilityEvent(e);
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
    }

    /** Shifts the default time zone so that the local time of day is the given minute. */
    private static void setLocalMinute(int minute) {
        // delta is the gap between the wanted minute and the current UTC minute of the day, kept
        // within ±720. For example, at UTC 23:50 (1430) with a target of 120, delta is -1310,
        // which becomes +130, an offset of 2h10m, so the local time reads 02:00.
        int delta = minute - (int) ((System.currentTimeMillis() / 60000L) % 1440L);
        if (delta > 720) delta -= 1440;
        if (delta < -720) delta += 1440;
        // SimpleTimeZone with only a raw offset has no daylight saving, so the shift stays fixed
        // for the rest of the test.
        TimeZone.setDefault(new SimpleTimeZone(delta * 60000, "test"));
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string, or null
     * if no view in the tree matches.
     */
    private static View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void runHeartbeat() {
        // Moves the main looper clock forward 8 seconds, so delayed tasks the service posts within
        // that span, such as its periodic check, get to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Test
    public void getStatusShowsServiceAliveOnceServiceRuns() throws Exception {
        // Before connect() no service instance exists, so serviceAlive is false.
        assertFalse(ok("getStatus", "{}").getBoolean("serviceAlive"));
        connect();
        JSObject status = ok("getStatus", "{}");
        assertTrue(status.getBoolean("accessibilityEnabled"));
        assertTrue(status.getBoolean("serviceAlive"));
    }

    @Test
    public void lockedAppShowsCoverWhoseButtonsReturnToSkinOrGoHome() throws Exception {
        connect();
        JSObject res = ok("lockApps", "{\"appNames\":[\"weibo\"]}");
        assertEquals(WEIBO, res.getJSONArray("locked").getJSONObject(0).getString("packageName"));
        open(WEIBO);
        Intent cover = nextStarted();
        assertEquals(SkinAppLockActivity.class.getName(), cover.getComponent().getClassName());
        assertEquals(WEIBO, cover.getStringExtra("blocked_package"));
        // launchBlocked is set once the cover intent is fired and cleared once the cover activity
        // has been created.
        assertTrue(ok("getStatus", "{}").getBoolean("launchBlocked"));

        SkinAppLockActivity a = Robolectric.buildActivity(SkinAppLockActivity.class, cover).setup().get();
        assertFalse(a.isFinishing());
        assertFalse(ok("getStatus", "{}").getBoolean("launchBlocked"));
        byText(a.getWindow().getDecorView(), "返回 Skin").performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(a.isFinishing());

        // A second cover is built from the same intent to test the other button, because the first
        // one is already finishing.
        SkinAppLockActivity b = Robolectric.buildActivity(SkinAppLockActivity.class, cover).setup().get();
        byText(b.getWindow().getDecorView(), "回到桌面").performClick();
        assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(b.isFinishing());
    }

    @Test
    public void unlockingOrSleepHoursLetTheAppThrough() throws Exception {
        connect();
        ok("lockApps", "{\"appNames\":[\"Weibo\"]}");
        open(WEIBO);
        Intent cover = nextStarted();
        ActivityController<SkinAppLockActivity> a = Robolectric.buildActivity(SkinAppLockActivity.class, cover).setup();

        // Sleep hours 23:00-08:00 at 02:00: the visible cover is dismissed and the app is let through.
        setLocalMinute(120);
        ok("setSleepConfig", "{\"enabled\":true,\"startMin\":1380,\"endMin\":480,\"napUntil\":0}");
        // The new sleep config is applied only when the service re-evaluates its lock state, so
        // that step is triggered directly here.
        svc.refreshLockState();
        idle();
        assertTrue(a.get().isFinishing());
        a.pause();
        // With sleep hours active, reopening the locked app starts no cover at all.
        open(WEIBO);
        assertNull(nextStarted());

        // Awake again and unlocked: a cover left open goes home and the app goes through.
        ok("setSleepConfig", "{\"enabled\":false,\"napUntil\":0}");
        ActivityController<SkinAppLockActivity> b = Robolectric.buildActivity(SkinAppLockActivity.class, cover).setup();
        ok("unlockApps", "{}");
        // The cover finishes only after looper time moves forward; the plain idle inside ok() runs
        // just the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(b.get().isFinishing());
        b.pause();
        // The home start caused by closing the cover is discarded, so the null check covers only
        // the reopened app.
        shadowOf(app).clearNextStartedActivities();
        open(WEIBO);
        assertNull(nextStarted());
    }

    @Test
    public void leavingSkinDuringConversationLockPullsBackAndReportsOnce() throws Exception {
        connect();
        // The foreground profile given here is reported later as observerProfileId, and the lock's
        // owner as ownerProfileId.
        ok("setForegroundCharacter", "{\"profileId\":\"observer-1\"}");
        ok("lockConversation", "{\"minutes\":5,\"ownerProfileId\":\"owner-1\"}");
        open(WEIBO);
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Every bit of this mask must be set in the pull-back intent's flags.
        assertEquals(872415232, back.getFlags() & 872415232);
        // A second escape within the debounce still pulls back but records no second event.
        open("com.example.music");
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        JSObject ev = ok("consumeLockdownPullbackEvent", "{}");
        assertTrue(ev.getBoolean("pending"));
        assertEquals("owner-1", ev.getString("ownerProfileId"));
        assertEquals("observer-1", ev.getString("observerProfileId"));
        // Consuming the event clears it, so a second call reports nothing pending.
        assertFalse(ok("consumeLockdownPullbackEvent", "{}").getBoolean("pending"));
    }

    @Test
    public void jealousyLocksAppUsedPastTheMinutesAndReportsOnce() throws Exception {
        // The jealousy config is saved before the service connects, so the service already has it
        // when it starts tracking.
        ok("setJealousyConfig", "{\"enabled\":true,\"minutes\":1}");
        connect();
        // MainActivity is paused so that Skin is not in the foreground, which would reset the
        // tracking.
        main.pause();
        open(WEIBO);
        // Moving the start of the foreground span back 61 s puts it past the 1-minute limit, so
        // the next periodic check locks the app.
        svc.foregroundSince -= 61_000L;
        runHeartbeat();

        JSObject status = ok("getStatus", "{}");
        assertTrue(status.getBoolean("active"));
        assertEquals(WEIBO, status.getJSONArray("lockedApps").getJSONObject(0).getString("packageName"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Locking posts a notification with id 1201 and starts the cover activity.
        assertNotNull(shadowOf(nm).getNotification(1201));
        assertEquals(SkinAppLockActivity.class.getName(), nextStarted().getComponent().getClassName());
        JSObject ev = ok("consumeJealousyEvent", "{}");
        assertTrue(ev.getBoolean("pending"));
        assertEquals(WEIBO, ev.getString("packageName"));
        assertEquals(1, ev.getInt("minutes"));
        assertFalse(ok("consumeJealousyEvent", "{}").getBoolean("pending"));
    }

    @Test
    public void jealousyTiming() throws Exception {
        ok("setJealousyConfig", "{\"enabled\":true,\"minutes\":2}");
        connect();
        main.pause();
        open(WEIBO);
        // 110 s is below the 2-minute limit, so the check records no event.
        svc.foregroundSince = System.currentTimeMillis() - 110_000L;
        runHeartbeat();
        assertFalse(prefs().contains("jealousy_event_pkg"));
        // Switching apps restarts the count.
        open("com.example.music");
        // The switch to another app resets foregroundSince to about now.
        assertTrue(System.currentTimeMillis() - svc.foregroundSince < 5_000L);
        // 121 s pushes the music app just past the 120 s limit.
        svc.foregroundSince -= 121_000L;
        runHeartbeat();
        assertEquals("com.example.music", prefs().getString("jealousy_event_pkg", ""));
        ok("consumeJealousyEvent", "{}");
        // The triggered lock is removed, so the next checks concern only whether jealousy fires
        // again.
        ok("unlockApps", "{}");
        // Within 10 minutes of the last trigger nothing fires again.
        svc.foregroundSince -= 121_000L;
        runHeartbeat();
        assertFalse(prefs().contains("jealousy_event_pkg"));
        // Moving idleSince back by 600 s covers the ten-minute span, so the next check may fire
        // again.
        svc.idleSince -= 600_000L;
        runHeartbeat();
        assertTrue(prefs().contains("jealousy_event_pkg"));
        // With Skin in front the tracking is reset.
        main.resume();
        runHeartbeat();
        // With Skin in the foreground the last foreign package is cleared.
        assertNull(svc.lastForeignPackage);
    }

    @Test
    public void pluginChecksRejectAsWritten() throws Exception {
        // Reject texts are compared exactly; with accessibility off, the app lock and the
        // conversation lock each have their own message.
        assertEquals("无障碍权限还没开启，无法锁定 App", call("lockApps", "{\"appNames\":[\"Weibo\"]}").getRejectMessage());
        assertEquals("无障碍权限还没开启，无法锁定对话", call("lockConversation", "{}").getRejectMessage());
        enableAccessibility();
        // Accessibility turned on in settings while the service is not connected gives a different
        // rejection.
        assertTrue(call("lockApps", "{\"appNames\":[\"Weibo\"]}").getRejectMessage().startsWith("无障碍权限在系统里显示已开启"));
        connect();
        // Every name fails: the blank entry is dropped without mention, while the other two are
        // listed, each with its own reason.
        assertEquals("没有能锁定的 App（锁 屏（系统动作，不是可锁定的 App）、nothing（没找到这个 App））",
                call("lockApps", "{\"appNames\":[\" \",\"锁 屏\",\"nothing\"]}").getRejectMessage());
        // A list holding only blank names resolves rather than rejecting, and the resolved message
        // is the unlock-all one.
        assertEquals("已解锁全部 App。", ok("lockApps", "{\"appNames\":[\"  \"]}").getString("message"));
        // Without napUntil the schedule is still saved, with no nap.
        assertEquals(0L, ok("setSleepConfig", "{\"enabled\":true}").getLong("napUntil"));
        assertTrue(prefs().getBoolean("sleep_enabled", false));
        // The actorDormant flag alone makes both lock calls reject with the sleep/dormant
        // messages.
        ok("setSleepConfig", "{\"napUntil\":0,\"actorDormant\":true}");
        assertEquals("现在是睡觉或角色休眠，不会锁应用。", call("lockApps", "{\"appNames\":[\"Weibo\"]}").getRejectMessage());
        assertEquals("现在是睡觉或角色休眠，不会锁定对话。", call("lockConversation", "{}").getRejectMessage());
    }

    @Test
    public void dormantNapAndSleepWindowRules() {
        SharedPreferences p = prefs();
        // With empty preferences nothing counts as dormant or sleeping.
        assertFalse(SkinAppLockService.isDormantOrSleeping(p));
        p.edit().putBoolean("actor_dormant", true).commit();
        assertTrue(SkinAppLockService.isDormantOrSleeping(p));
        // A nap ending 60 s from now counts as sleeping even though sleep hours are disabled.
        p.edit().putBoolean("actor_dormant", false).putLong("sleep_nap_until", System.currentTimeMillis() + 60_000L).commit();
        assertTrue("a nap counts without sleep hours", SkinAppLockService.isDormantOrSleeping(p));
        // A nap that ended 1 ms ago no longer counts.
        p.edit().putLong("sleep_nap_until", System.currentTimeMillis() - 1L).commit();
        setLocalMinute(120);
        assertFalse("sleep hours off", SkinAppLockService.isDormantOrSleeping(p));
        // Default window 23:00-08:00 wraps past midnight.
        p.edit().putBoolean("sleep_enabled", true).commit();
        // Each pair is {local minute, expected 1 or 0}. 120 (02:00) and 1410 (23:30) fall inside
        // 1380..480, which wraps past midnight, while 750 (12:30) and 510 (08:30) fall outside it.
        int[][] wrapping = {{120, 1}, {1410, 1}, {750, 0}, {510, 0}};
        for (int[] c : wrapping) {
            setLocalMinute(c[0]);
            assertEquals("minute " + c[0], c[1] == 1, SkinAppLockService.isDormantOrSleeping(p));
        }
        // 780..900 is 13:00–15:00, which does not wrap: 840 (14:00) is inside, while 750, 930 and
        // 120 are outside.
        p.edit().putInt("sleep_start_min", 780).putInt("sleep_end_min", 900).commit();
        int[][] plain = {{840, 1}, {750, 0}, {930, 0}, {120, 0}};
        for (int[] c : plain) {
            setLocalMinute(c[0]);
            assertEquals("minute " + c[0], c[1] == 1, SkinAppLockService.isDormantOrSleeping(p));
        }
    }
}
