/*
 * Robolectric tests of the SkinMedia plugin and SkinMediaListenerService. They cover reading the
 * current media session, playing a search query in a named app and checking the result through
 * that app's session, and capturing message notifications into a stored list. setUp installs a
 * fake "Music" app both as a package and as a launcher entry, then starts MainActivity so the
 * bridge exists. Each test that needs notification-listener access grants it by writing the secure
 * setting. The listener and the plugin share the "skin_msg_notify" preferences, so posts made to
 * the listener show up in the plugin's results.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String MUSIC = "com.example.music";
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The label "Music" on this ApplicationInfo is what tests expect as appName from
        // getNowPlaying and as the "app" field of captured messages.
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = MUSIC;
        ai.nonLocalizedLabel = "Music";
        PackageInfo pi = new PackageInfo();
        pi.packageName = MUSIC;
        pi.applicationInfo = ai;
        // installPackage makes the app findable by package name for label lookup; the ResolveInfo
        // below also puts it in the launcher query, so appName "music" can resolve to it.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.nonLocalizedLabel = "Music";
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = MUSIC;
        ri.activityInfo.name = MUSIC + ".Main";
        ri.activityInfo.applicationInfo = ai;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops the activity starts made during setup, so tests see only the intents sent by
        // plugin calls.
        shadowOf(app).clearNextStartedActivities();
    }

    /**
     * Idling runs tasks the plugin posts right away; tests that wait on delayed work call idleFor
     * themselves.
     */
    private PluginCall call(String method, String json) throws Exception {
        PluginCall c = main.get().getBridge().call("SkinMedia", method, new JSObject(json));
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Lists this app's listener service as enabled, which is the access the plugin checks; writing
     * an empty string revokes it again.
     */
    private void grantAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                "com.alteria.home/com.alteria.home.SkinMediaListenerService");
    }

    /**
     * Builds a controller for a new session, tags it with pkg and registers it with the shadow
     * session manager, so active-session queries return it; the controller is returned so tests
     * can change its state later.
     */
    private MediaController session(String pkg, String title, int state) {
        MediaController c = new MediaController(app, new MediaSession(app, pkg).getSessionToken());
        shadowOf(c).setPackageName(pkg);
        update(c, title, state);
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(c);
        return c;
    }

    private static void update(MediaController c, String title, int state) {
        // A null title leaves the metadata unset, which gives a session without metadata.
        if (title != null) {
            shadowOf(c).setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title).build());
        }
        // Position 0 and speed 1; only the state value matters to these tests.
        shadowOf(c).setPlaybackState(new PlaybackState.Builder().setState(state, 0L, 1f).build());
    }

    /**
     * The post time `at` becomes the message's "at" field; id 1 and the current uid and user are
     * fixed for every notification.
     */
    private static StatusBarNotification sbn(String pkg, Notification n, long at) {
        return new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                Process.myUserHandle(), null, at);
    }

    private Notification note(String title, String text) {
        // A null text gives a title-only notification, which the listener must skip.
        return new Notification.Builder(app, "c").setContentTitle(title).setContentText(text).build();
    }

    @Test
    public void getNowPlayingReportsFirstSessionWithMetadata() throws Exception {
        // Without access, the plugin rejects instead of reporting that nothing is playing.
        assertTrue(call("getNowPlaying", "{}").getRejectMessage().startsWith("还没有授予「通知使用权」"));
        grantAccess();
        assertFalse(call("getNowPlaying", "{}").getResolvedData().getBoolean("hasSession"));
        // The video session is added first but has no metadata; the Music session with a title is
        // the one reported.
        session("com.example.video", null, PlaybackState.STATE_PLAYING);
        session(MUSIC, "Song", PlaybackState.STATE_PLAYING);
        JSObject res = call("getNowPlaying", "{}").getResolvedData();
        assertTrue(res.getBoolean("playing"));
        assertEquals("Song", res.getString("title"));
        assertEquals(MUSIC, res.getString("appPackage"));
        // appName is the application label, not the package name.
        assertEquals("Music", res.getString("appName"));
    }

    @Test
    public void playFromSearchWithoutAppSendsSearchIntent() throws Exception {
        // With no appName, the plugin sends a search intent, and no listener access is granted for
        // this path.
        assertEquals("intent", call("playFromSearch", "{\"query\":\"song\"}").getResolvedData().getString("via"));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, sent.getAction());
        assertEquals("song", sent.getStringExtra("query"));
    }

    @Test
    public void playFromSearchWithNamedAppVerifiesThroughItsSession() throws Exception {
        grantAccess();
        MediaController c = session(MUSIC, "Old", PlaybackState.STATE_PAUSED);
        PluginCall played = call("playFromSearch", "{\"query\":\"New\",\"appName\":\"music\"}");
        // With a named app and a session to watch, the call stays open and waits for the session
        // to change.
        assertFalse(played.isSettled());
        // The session switches to playing "New" before 900 ms pass; the matching title becomes
        // nowPlaying in the result.
        update(c, "New", PlaybackState.STATE_PLAYING);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals("session_verified", played.getResolvedData().getString("via"));
        assertEquals("New", played.getResolvedData().getString("nowPlaying"));

        // Already playing the same title: nothing changed, so it is not verified.
        PluginCall again = call("playFromSearch", "{\"query\":\"New\",\"appName\":\"Music\"}");
        // With no change, the call resolves only after the verification window ends, which 3700 ms
        // is enough to reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3700));
        assertEquals("not_verified", again.getResolvedData().getString("via"));
    }

    @Test
    public void playFromSearchWithNamedAppAndNoSessionVerifiesTheSessionItsIntentStarts() throws Exception {
        grantAccess();
        PluginCall launched = call("playFromSearch", "{\"query\":\"Song\",\"appName\":\"Music\"}");
        // The app comes up already playing the song when its session is first found at 2.5 s.
        session(MUSIC, "Song", PlaybackState.STATE_PLAYING);
        // 6200 ms covers the session found at 2.5 s plus the 3.7 s used in the previous test for
        // the window to close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500 + 3700));
        assertEquals("session_verified", launched.getResolvedData().getString("via"));
    }

    @Test
    public void playFromSearchRejectsUnknownAppAndEmptyQuery() throws Exception {
        // An unknown app name is rejected instead of falling back to the plain search intent.
        assertEquals("没找到叫「Nope」的 App", call("playFromSearch", "{\"query\":\"x\",\"appName\":\"Nope\"}").getRejectMessage());
        // A query of only spaces counts as empty.
        assertEquals("没有指定要播放的歌曲或关键词", call("playFromSearch", "{\"query\":\"  \"}").getRejectMessage());
    }

    @Test
    public void postedNotificationsComeBackNewestFirstWithoutClash() throws Exception {
        grantAccess();
        // Listener access alone is not enough; the separate message-access switch must also be on.
        assertEquals("「允许 TA 查看消息通知」开关没打开。", call("getRecentMessages", "{}").getRejectMessage());
        call("setMessageAccess", "{\"enabled\":true}");
        // Calling onNotificationPosted directly stands in for system posts; the timestamps rise in
        // posting order.
        SkinMediaListenerService listener = Robolectric.setupService(SkinMediaListenerService.class);
        listener.onNotificationPosted(sbn(MUSIC, note("Alice", "hi"), 1000L));
        // Posts from the Clash package, ongoing events, group summaries, title-only notes and this
        // app's own notifications are all expected to be dropped, leaving only Alice and Bob.
        listener.onNotificationPosted(sbn("com.github.kr328.clash", note("Clash", "up 1 KB/s"), 2000L));
        Notification ongoing = note("Call", "in call");
        ongoing.flags |= Notification.FLAG_ONGOING_EVENT;
        listener.onNotificationPosted(sbn(MUSIC, ongoing, 2500L));
        listener.onNotificationPosted(sbn(MUSIC, new Notification.Builder(app, "c").setContentTitle("Summary")
                .setContentText("2 new").setGroup("g").setGroupSummary(true).build(), 2600L));
        listener.onNotificationPosted(sbn(MUSIC, note("Title only", null), 2700L));
        listener.onNotificationPosted(sbn(app.getPackageName(), note("Skin", "own"), 2800L));
        listener.onNotificationPosted(sbn(MUSIC, note("Bob", "yo"), 3000L));

        // Results come newest first: Bob at 3000 before Alice at 1000.
        JSONArray msgs = call("getRecentMessages", "{\"limit\":10}").getResolvedData().getJSONArray("messages");
        assertEquals(2, msgs.length());
        assertEquals("Bob", msgs.getJSONObject(0).getString("title"));
        assertEquals("Music", msgs.getJSONObject(0).getString("app"));
        assertEquals(3000L, msgs.getJSONObject(0).getLong("at"));
        assertEquals("hi", msgs.getJSONObject(1).getString("text"));

        call("clearMessages", "{}");
        assertEquals(0, call("getRecentMessages", "{}").getResolvedData().getJSONArray("messages").length());
        // Revoking listener access makes the call reject again even though the message switch
        // stays on.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        assertTrue(call("getRecentMessages", "{}").getRejectMessage().startsWith("还没有授予「通知使用权」"));
    }

    @Test
    public void storedListIsCleanedAndLimited() throws Exception {
        grantAccess();
        call("setMessageAccess", "{\"enabled\":true}");
        // Seeds the stored list directly: one non-object entry, one Clash item and 45 real items
        // m0 to m44 with at = i, 47 entries in all.
        JSONArray items = new JSONArray().put("junk").put(new JSONObject().put("app", "ClashMeta").put("text", "t"));
        for (int i = 0; i < 45; i++) items.put(new JSONObject().put("app", "A").put("text", "m" + i).put("at", i));
        SharedPreferences sp = app.getSharedPreferences("skin_msg_notify", Context.MODE_PRIVATE);
        // commit writes synchronously, so the plugin reads the seeded list.
        sp.edit().putString("items", items.toString()).commit();

        JSONArray msgs = call("getRecentMessages", "{\"limit\":100}").getResolvedData().getJSONArray("messages");
        // The limit of 100 is capped at 40, and the newest item m44 comes first.
        assertEquals(40, msgs.length());
        assertEquals("m44", msgs.getJSONObject(0).getString("text"));
        // Reading rewrites the store: the junk and Clash entries are removed (47 down to 45), but
        // it is not trimmed to 40.
        assertEquals(45, new JSONArray(sp.getString("items", "")).length());
        // A limit of 0 still returns one message, so the limit is raised to at least 1.
        assertEquals(1, call("getRecentMessages", "{\"limit\":0}").getResolvedData().getJSONArray("messages").length());

        // The listener keeps the newest 50.
        SkinMediaListenerService listener = Robolectric.setupService(SkinMediaListenerService.class);
        // Six posts onto 45 stored items make 51; keeping the newest 50 drops m0.
        for (int i = 0; i < 6; i++) listener.onNotificationPosted(sbn(MUSIC, note("n", "p" + i), 100L + i));
        JSONArray stored = new JSONArray(sp.getString("items", ""));
        assertEquals(50, stored.length());
        // The store is oldest first, so after trimming m1 sits at index 0, while reads return
        // newest first.
        assertEquals("m1", stored.getJSONObject(0).getString("text"));
    }

    @Test
    public void filterOutClashItemsDropsClashAppsAndNonObjects() throws Exception {
        // Only the app field is matched, in any case: "Clash for Android" and "CLASHX" are
        // dropped, a title containing "clash" is kept, and the number 42 is dropped as a
        // non-object.
        JSONArray in = new JSONArray()
                .put(new JSONObject().put("app", "Clash for Android"))
                .put(new JSONObject().put("app", "WeChat").put("title", "clash of clans"))
                .put(42)
                .put(new JSONObject().put("app", "CLASHX"));
        JSONArray out = SkinMediaListenerService.filterOutClashItems(in);
        assertEquals(1, out.length());
        assertEquals("WeChat", out.getJSONObject(0).getString("app"));
        // The input array keeps all four entries, so the filter returns a new array.
        assertEquals(4, in.length());
    }
}
