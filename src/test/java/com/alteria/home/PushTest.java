/*
 * Tests the SkinPush plugin by injecting GTTransmitMessage and GTNotificationMessage objects
 * through PushManager.deliver into a Robolectric MainActivity. The register call yields a client
 * id, which is sent as a pushToken event and returned by getToken. A transmitted JSON message
 * becomes a pushTap event when the activity is in front, and a notification on the
 * character_messages channel when it is paused; an empty or non-JSON payload produces nothing.
 * Clicking a notification message records a tap and starts MainActivity. Each step idles the main
 * looper, so work posted there lands before the asserts.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Of these fields, the tests check that kind, characterId and pendingId reach the pushTap
     * events.
     */
    private static final String MESSAGE =
            "{\"kind\":\"reply\",\"characterId\":\"c1\",\"pendingId\":\"p1\",\"title\":\"Mika\",\"body\":\"在吗\"}";
    private Application app;
    private ActivityController<MainActivity> controller;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // setup() takes the activity through create, start and resume, so it counts as in front
        // until a test pauses it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private PluginCall call(String method) throws InterruptedException {
        PluginCall c = controller.get().getBridge().call("SkinPush", method, new JSObject());
        // Waits on the call's monitor in 100 ms steps, at most 200 times (about 20 s); the timed
        // wait also returns without a notify, so isSettled is checked again on each round.
        synchronized (c) {
            for (int i = 0; i < 200 && !c.isSettled(); i++) c.wait(100);
        }
        // Then runs what the plugin posted to the main looper, such as the events it emits.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * Collects the "data" of each recorded bridge event whose "event" field equals the given name,
     * in order.
     */
    private static List<JSObject> events(Bridge bridge, String name) {
        List<JSObject> out = new ArrayList<>();
        for (JSObject e : bridge.getEvents()) {
            if (name.equals(e.getString("event"))) out.add((JSObject) e.opt("data"));
        }
        return out;
    }

    private void deliver(Object message) {
        // deliver must report the message as accepted; idling afterwards lets the main-thread
        // handling finish before the asserts.
        assertTrue(PushManager.deliver(message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerResolvesClientIdThenEmitsTokenAndGetTokenReturnsIt() throws Exception {
        PluginCall c = call("register");
        String cid = c.getResolvedData().getString("clientId");
        assertTrue(c.getResolvedData().optBoolean("ok"));
        // The client id is expected to be 32 characters long.
        assertEquals(32, cid.length());
        List<JSObject> tokens = events(controller.get().getBridge(), "SkinPush.pushToken");
        // Exactly one token event is expected for one register call.
        assertEquals(1, tokens.size());
        assertEquals(cid, tokens.get(0).getString("token"));
        assertEquals(cid, call("getToken").getResolvedData().getString("clientId"));
    }

    @Test
    public void messageInFrontEmitsPushTapWithoutNotification() throws Exception {
        call("register");
        deliver(new GTTransmitMessage(MESSAGE.getBytes(StandardCharsets.UTF_8)));
        List<JSObject> taps = events(controller.get().getBridge(), "SkinPush.pushTap");
        assertEquals(1, taps.size());
        assertEquals("reply", taps.get(0).getString("kind"));
        assertEquals("c1", taps.get(0).getString("characterId"));
        assertEquals("p1", taps.get(0).getString("pendingId"));
        // While the app is in front, no notification is posted at all.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void messageInBackgroundPostsNotificationWhoseTapReachesPluginOnce() throws Exception {
        call("register");
        controller.pause();
        deliver(new GTTransmitMessage(MESSAGE.getBytes(StandardCharsets.UTF_8)));
        Notification n = notifications.getNotification(SkinPushPlugin.MESSAGE_NOTIFICATION_ID);
        // Once the activity is paused, the message is posted as a notification on this channel
        // instead of being emitted.
        assertEquals("character_messages", n.getChannelId());
        // No tap event is emitted until the notification itself is tapped.
        assertTrue(events(controller.get().getBridge(), "SkinPush.pushTap").isEmpty());

        // The app was closed meanwhile: the tap starts a new MainActivity whose plugin loads first.
        controller.destroy();
        // The intent saved in the notification's PendingIntent is what a tap would start.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // Building a new activity from that intent replays the tap; exactly one pushTap must reach
        // the new bridge, so the tap is neither lost while the plugin loads nor reported twice.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<JSObject> taps = events(main.getBridge(), "SkinPush.pushTap");
        assertEquals(1, taps.size());
        assertEquals("c1", taps.get(0).getString("characterId"));
        assertEquals("p1", taps.get(0).getString("pendingId"));
    }

    @Test
    public void notificationClickRecordsTapAndOpensApp() throws Exception {
        call("register");
        // The third argument carries the JSON with characterId and pendingId.
        deliver(new GTNotificationMessage("m1", "在吗", "{\"characterId\":\"c2\",\"pendingId\":\"p2\"}"));
        List<JSObject> taps = events(controller.get().getBridge(), "SkinPush.pushTap");
        assertEquals(1, taps.size());
        assertEquals("c2", taps.get(0).getString("characterId"));
        // The click must start MainActivity with EXTRA_PUSH_TAP set to true.
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra(SkinPushPlugin.EXTRA_PUSH_TAP, false));
    }

    @Test
    public void emptyOrNonJsonPayloadIsDropped() throws Exception {
        call("register");
        controller.pause();
        // Both the empty byte array and the plain text are dropped: no notification while paused
        // and no tap event.
        deliver(new GTTransmitMessage(new byte[0]));
        deliver(new GTTransmitMessage("hello".getBytes(StandardCharsets.UTF_8)));
        assertNull(notifications.getNotification(SkinPushPlugin.MESSAGE_NOTIFICATION_ID));
        assertTrue(events(controller.get().getBridge(), "SkinPush.pushTap").isEmpty());
    }

    @Test
    public void vendorChannelFollowsManufacturer() throws Exception {
        // Each row pairs a Build.MANUFACTURER value with the vendorChannel getToken must report:
        // "Redmi" gives "xiaomi", "OnePlus" gives "oppo", and an unmatched maker gives an empty
        // string.
        String[][] cases = {{"HUAWEI", "huawei"}, {"Redmi", "xiaomi"}, {"OnePlus", "oppo"}, {"Google", ""}};
        for (String[] c : cases) {
            // getToken is called after each change, so the manufacturer must be read on every call
            // for the rows to differ.
            ShadowBuild.setManufacturer(c[0]);
            assertEquals(c[1], call("getToken").getResolvedData().getString("vendorChannel"));
        }
    }
}
