/*
 * Robolectric tests of the SkinNotify plugin, SkinNotifyReceiver and SkinCallActivity. They cover
 * one-off notifications scheduled as exact alarms, a daily morning call, the incoming-call screen
 * and avatar storage. Alarms are read from the shadow AlarmManager and fired by hand, and posted
 * notifications are read from the shadow NotificationManager. Tap and call results are stored by
 * the app and read back through the plugin, and each is expected to be returned only once.
 */
package com.alteria.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class NotifyTest {
    private Application app;
    private ActivityController<MainActivity> controller;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The next 07:mm in local time: today, or tomorrow once it has passed. */
    private static long nextMorning(int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 7);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The check uses <=, so a 07:mm equal to the current millisecond also counts as passed and
        // moves to the next day.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1);
        return c.getTimeInMillis();
    }

    private PluginCall call(String method, JSObject options) {
        // Idles the main looper so work the plugin posts has run before the call is checked.
        PluginCall c = controller.get().getBridge().call("SkinNotify", method, options);
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Fires an alarm as the system would: its PendingIntent's broadcast reaches the receiver. */
    private void fire(ScheduledAlarm alarm) {
        // Calling the receiver directly does not touch the alarm list; getNextScheduledAlarm
        // removes an alarm from it, while peekNextScheduledAlarm leaves it there.
        new SkinNotifyReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    }

    private static String png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x4 PNG is encoded with NO_WRAP, so the data URL has no line breaks.
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void scheduledNotificationFiresWithAvatarAndItsTapIsConsumedOnce() {
        // The avatar and name are saved first, so the notification later shows "Mika" with an icon
        // as the sender.
        call("setAvatar", new JSObject().put("dataUrl", png()).put("name", "Mika"));
        // 60 s ahead keeps the time safely in the future even while the test runs.
        long at = System.currentTimeMillis() + 60_000;
        PluginCall c = call("scheduleNotification", new JSObject().put("id", 42).put("at", at)
                .put("title", "Hi").put("body", "早安").put("characterId", "c7"));
        assertEquals(42, c.getResolvedData().optInt("id"));
        // getNextScheduledAlarm removes the alarm from the shadow list as it returns it.
        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        fire(alarm);
        Notification n = notifications.getNotification(42);
        assertEquals("skin_general", n.getChannelId());
        Person sender = n.extras.getParcelable(Notification.EXTRA_MESSAGING_PERSON, Person.class);
        assertEquals("Mika", sender.getName().toString());
        assertNotNull(sender.getIcon());
        // The notification is expected to carry two messages in its messaging extras.
        assertEquals(2, n.extras.getParcelableArray(Notification.EXTRA_MESSAGES).length);

        // The tap PendingIntent reopens MainActivity; delivering it through newIntent stores the
        // tap that consume returns once.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        controller.newIntent(tap);
        assertEquals("c7", call("consumePendingNotificationTap", new JSObject()).getResolvedData().getString("characterId"));
        assertFalse(call("consumePendingNotificationTap", new JSObject()).getResolvedData().optBoolean("pending"));
    }

    @Test
    public void pastTimeRejects() {
        // Even one millisecond in the past is rejected, and no alarm is set.
        PluginCall c = call("scheduleNotification", new JSObject().put("at", System.currentTimeMillis() - 1));
        assertEquals("通知时间必须在未来", c.getRejectMessage());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void cancelNotificationRemovesAlarmAndShownNotification() {
        call("scheduleNotification", new JSObject().put("id", 5).put("at", System.currentTimeMillis() + 60_000));
        // peek leaves the alarm scheduled, so cancelNotification must remove both that alarm and
        // the notification already shown.
        fire(alarms.peekNextScheduledAlarm());
        call("cancelNotification", new JSObject().put("id", 5));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(notifications.getNotification(5));
    }

    @Test
    public void morningCallIsNextOccurrenceAndOutOfRangeResetsToDefaults() {
        PluginCall c = call("setMorningCall", new JSObject().put("enabled", true).put("hour", 7).put("minute", 5));
        // The time is zero-padded to HH:mm in the result.
        assertEquals("07:05", c.getResolvedData().getString("time"));
        assertEquals(nextMorning(5), alarms.getNextScheduledAlarm().getTriggerAtMs());

        // Hour 25 and minute -1 are both out of range, so the whole time falls back to the default
        // 07:30.
        c = call("setMorningCall", new JSObject().put("enabled", true).put("hour", 25).put("minute", -1));
        assertEquals("07:30", c.getResolvedData().getString("time"));
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // The first alarm was already removed by getNextScheduledAlarm above, so exactly one alarm
        // is left, at 07:30.
        assertEquals(1, scheduled.size());
        assertEquals(nextMorning(30), scheduled.get(0).getTriggerAtMs());
    }

    @Test
    public void morningAlarmRingsInBackgroundAndSchedulesTomorrow() {
        call("setMorningCall", new JSObject().put("enabled", true).put("hour", 7).put("minute", 5));
        // Pausing takes the activity out of the foreground, so the fired alarm must ring through a
        // notification instead of the web layer.
        controller.pause();
        fire(alarms.getNextScheduledAlarm()); // the system drops a fired alarm
        Notification n = notifications.getNotification(SkinNotifyPlugin.CALL_NOTIFICATION_ID);
        assertEquals("skin_call", n.getChannelId());
        assertEquals(SkinCallActivity.class.getName(),
                shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // The alarm that fired was removed by getNextScheduledAlarm, so the single alarm left was
        // set while firing.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void morningAlarmInFrontTriggersWebEventAndTestCallDoesNotReschedule() {
        call("setMorningCall", new JSObject().put("enabled", true));
        // Removes the daily alarm so the next alarm is the one testMorningCall sets.
        alarms.getNextScheduledAlarm();
        call("testMorningCall", new JSObject());
        fire(alarms.getNextScheduledAlarm());
        // With the activity in front, no call notification is posted; the web layer gets the
        // incoming-call event instead.
        assertNull(notifications.getNotification(SkinNotifyPlugin.CALL_NOTIFICATION_ID));
        boolean triggered = false;
        for (JSObject e : controller.get().getBridge().getEvents()) {
            triggered |= "pocket-call-incoming".equals(e.getString("event"));
        }
        assertTrue(triggered);
        // No alarm remains, so a fired test call does not set up the next day.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void answeringTheCallIsConsumedOnce() {
        // Posts the call notification directly, with no alarm involved.
        SkinNotifyPlugin.postIncomingCall(app);
        SkinCallActivity screen = Robolectric.buildActivity(SkinCallActivity.class).setup().get();
        // The button is found by its visible label; clicking it cancels the call notification,
        // finishes the screen and opens MainActivity.
        findButton(screen.getWindow().getDecorView(), "接听").performClick();
        assertNull(notifications.getNotification(SkinNotifyPlugin.CALL_NOTIFICATION_ID));
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The answer is stored as "accepted" and consumed once; a second read reports nothing
        // pending.
        assertEquals("accepted", call("consumePendingCall", new JSObject()).getResolvedData().getString("status"));
        assertFalse(call("consumePendingCall", new JSObject()).getResolvedData().optBoolean("pending"));
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals the given label; returns
     * null when none is found.
     */
    private static Button findButton(View v, String text) {
        // contentEquals compares against the button's CharSequence text without turning it into a
        // String first.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void bootReschedulesMorningCall() {
        call("setMorningCall", new JSObject().put("enabled", true).put("hour", 7).put("minute", 5));
        alarms.getNextScheduledAlarm(); // alarms do not survive a reboot
        // The boot broadcast must rebuild the morning alarm from the saved settings at the next
        // 07:05.
        new SkinNotifyReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(nextMorning(5), alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void setAvatarSavesAndClearsThePicture() {
        // The avatar is saved to this file in the app's files directory.
        File file = new File(app.getFilesDir(), SkinNotifyPlugin.AVATAR_FILE);
        // A dataUrl with no name is enough to save the picture, which loadAvatarBitmap can then
        // decode.
        assertTrue(call("setAvatar", new JSObject().put("dataUrl", png())).getResolvedData().optBoolean("ok"));
        assertNotNull(SkinNotifyPlugin.loadAvatarBitmap(app));
        // Calling with no dataUrl clears the avatar and deletes the file.
        assertTrue(call("setAvatar", new JSObject()).getResolvedData().optBoolean("cleared"));
        assertFalse(file.exists());
        assertNull(SkinNotifyPlugin.loadAvatarBitmap(app));
    }
}
