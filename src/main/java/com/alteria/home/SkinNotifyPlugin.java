/*
 * Schedules character-styled notifications and a daily morning "call" through AlarmManager, and
 * builds the notifications those alarms produce. JS calls the plugin methods, which store settings
 * in the skin_notify SharedPreferences and in the avatar file, then arm one-shot alarms whose
 * PendingIntents target SkinNotifyReceiver. The static helpers here are what that receiver calls
 * back into when an alarm fires. Alarms are matched by action plus request code: each scheduled
 * notification uses its own id, the daily call uses 9102 and the test call 9101, so cancelling
 * must rebuild the same action and code. Notification taps and pending call status are parked in
 * preferences for JS to read once through the consume methods.
 */
package com.alteria.home;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Locale;

/**
 * JS 侧：皮肤风格的「闹钟通知（大头像）」+「早安来电」。
 *
 * - scheduleNotification / cancelNotification：预约一条皮肤风格通知（头像 + 角色名）
 * - setMorningCall / testMorningCall / cancelMorningCall：精确闹钟，到点来电全屏
 * - setAvatar：保存角色头像与名字（原图保存，显示时再裁圆）
 *
 * 通知形式：
 * - API 28+：MessagingStyle + Person(角色名, 角色头像)，像真人发来的消息
 * - API <28：传统标题 + 正文 + 大图标，fallback
 *
 * 点通知 → 进 App（MainActivity）；来电 → SkinCallActivity 全屏。
 */
@CapacitorPlugin(name = "SkinNotify")
public class SkinNotifyPlugin extends Plugin {

    /**
     * All keys below live in this one private preferences file, which is shared by the plugin
     * methods and the static helpers the receiver calls.
     */
    static final String PREFS = "skin_notify";
    static final String CHANNEL_GENERAL = "skin_general";
    static final String CHANNEL_CALL = "skin_call";
    /**
     * Fixed id for the incoming-call notification, so posting again replaces the previous call
     * notification instead of stacking a second one.
     */
    static final int CALL_NOTIFICATION_ID = 9100;

    static final String KEY_CALL_ENABLED = "call_enabled";
    static final String KEY_CALL_HOUR = "call_hour";
    static final String KEY_CALL_MINUTE = "call_minute";
    static final String KEY_CHAR_NAME = "char_name";
    static final String KEY_CALL_PENDING_STATUS = "call_pending_status";
    static final String KEY_CALL_PENDING_AT = "call_pending_at";
    /**
     * Holds the characterId from the last notification tap until consumePendingNotificationTap
     * clears it.
     */
    static final String KEY_NOTIFY_PENDING_CHARACTER = "notify_pending_character";
    /**
     * Stored in the app's private files dir as the raw bytes decoded in setAvatar; cropping
     * happens only when the file is read.
     */
    static final String AVATAR_FILE = "skin_char_avatar.png";

    /**
     * Volatile because it is written through setWebForeground and read from the receiver's
     * broadcast thread; the default false means that after a cold start the notification path is
     * taken.
     */
    private static volatile boolean webForeground = false;
    /**
     * The last loaded plugin instance, kept so that static code with no bridge reference can still
     * reach the WebView in emitIncomingCallToWeb.
     */
    private static volatile SkinNotifyPlugin webBridgeOwner = null;

    public static void setWebForeground(boolean foreground) {
        webForeground = foreground;
    }

    public static boolean isWebForeground() {
        return webForeground;
    }

    @Override
    public void load() {
        // Once Capacitor has loaded the plugin, emitIncomingCallToWeb can deliver JS events
        // through this instance.
        webBridgeOwner = this;
    }

    /** 创建普通通知渠道（API 26+）。 */
    public static void ensureGeneralChannel(Context context) {
        // Channels exist only from API 26; older devices post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.createNotificationChannel(NotificationHelper.createGeneralChannel());
    }

    public static void ensureCallChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel ch = NotificationHelper.createCallChannel();
        // Sound and vibration are set before createNotificationChannel because Android ignores
        // later sound changes to an existing channel; creating it again only refreshes its name
        // and description.
        Uri ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ch.setSound(ring, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build());
        NotificationHelper.enableVibration(ch);
        nm.createNotificationChannel(ch);
    }

    /** 圆形裁剪头像；没有自定义头像或读取失败就返回 null。 */
    public static Bitmap loadAvatarBitmap(Context context) {
        try {
            File f = new File(context.getFilesDir(), AVATAR_FILE);
            if (!f.exists()) return null;
            Bitmap src = BitmapFactory.decodeFile(f.getAbsolutePath());
            if (src == null) return null;
            // Crops the centered square: a 300x200 image gives size 200, sx 50 and sy 0, so the
            // middle 200x200 region is used.
            int size = Math.min(src.getWidth(), src.getHeight());
            Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);
            // The circle is drawn first as a mask; SRC_IN then keeps bitmap pixels only where the
            // circle is opaque, which leaves the corners transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            int sx = (src.getWidth() - size) / 2;
            int sy = (src.getHeight() - size) / 2;
            canvas.drawBitmap(src,
                    new Rect(sx, sy, sx + size, sy + size),
                    new Rect(0, 0, size, size), paint);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    public static String characterName(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // An unset, empty or whitespace-only name falls back to "skin"; otherwise the surrounding
        // spaces are trimmed, so "  Kai " becomes "Kai".
        String name = p.getString(KEY_CHAR_NAME, "");
        if (name == null || name.trim().isEmpty()) return "skin";
        return name.trim();
    }

    /**
     * 给定 title / body / pending，构造一条皮肤风格 Notification（可以直接 notify）。
     * API 28+：MessagingStyle（像真人发来的消息）；
     * API <28：标题 + 正文 + 大图标。
     */
    public static Notification buildAvatarNotification(
            Context context,
            String channelId,
            String title,
            String body,
            PendingIntent content
    ) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the builder comes from NotificationHelper with the given channel id; the
            // older path has no channels.
            builder = NotificationHelper.notificationBuilder(context, channelId);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }
        // Auto-cancel removes the notification when it is tapped, and the app's launcher icon is
        // reused as the small icon.
        builder
                .setSmallIcon(context.getApplicationInfo().icon)
                .setAutoCancel(true)
                .setContentIntent(content);

        Bitmap avatar = loadAvatarBitmap(context);
        String charName = characterName(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Person.Builder creator = new Person.Builder()
                    .setName(charName);
            if (avatar != null) {
                // 圆形裁剪头像更适合 Person
                creator.setIcon(Icon.createWithBitmap(avatar));
            }
            Person sender = creator.build();
            Notification.MessagingStyle style = new Notification.MessagingStyle(sender);
            // In the single-message case the body is shown, or the title if the body is null or
            // empty.
            String text = body != null && !body.isEmpty() ? body : title;
            long now = System.currentTimeMillis();
            style.addMessage(text, now, sender);
            // 标题与角色名不同时，标题和正文各作为一条消息
            if (title != null && !title.isEmpty() && body != null && !body.isEmpty() && !title.equals(charName)) {
                style = new Notification.MessagingStyle(sender);
                style.addMessage(title, now, sender);
                style.addMessage(body, now, sender);
            }
            builder.setStyle(style);
        } else {
            // fallback：传统标题 + 正文，保留大图标
            builder.setContentTitle(title != null && !title.isEmpty() ? title : charName);
            builder.setContentText(body != null ? body : "");
            if (avatar != null) {
                builder.setLargeIcon(avatar);
            }
        }
        return builder.build();
    }

    /** 点通知（非来电）→ 记下 characterId，JS resume 时跳到对应角色聊天。 */
    public static void recordPendingNotificationTap(Context context, String characterId) {
        // Blank ids are ignored, so they never overwrite an earlier pending tap; the stored value
        // is trimmed.
        if (characterId == null || characterId.trim().isEmpty()) return;
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit().putString(KEY_NOTIFY_PENDING_CHARACTER, characterId.trim()).apply();
    }

    public static void postIncomingCall(Context context) {
        ensureCallChannel(context);
        // Both the full-screen intent and the tap action open SkinCallActivity; NEW_TASK is needed
        // to start an activity from a non-activity context such as a receiver.
        Intent fullScreen = new Intent(context, SkinCallActivity.class);
        fullScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 9103 differs from the alarm codes 9101 and 9102, so this activity
        // PendingIntent stays separate from them.
        PendingIntent fullScreenPending = PendingIntent.getActivity(
                context,
                9103,
                fullScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String charName = characterName(context);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationHelper.callNotificationBuilder(context);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(context);
        }
        // The notification is ongoing and not auto-cancelled, so the call stays posted until code
        // cancels CALL_NOTIFICATION_ID; the full-screen intent is what can open the call screen
        // over the lock screen.
        builder
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(charName)
                .setContentText("来电话了…")
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreenPending, true)
                .setContentIntent(fullScreenPending);
        Bitmap avatar = loadAvatarBitmap(context);
        if (avatar != null) {
            builder.setLargeIcon(avatar);
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(CALL_NOTIFICATION_ID, builder.build());
    }

    /** 有 WebView bridge 时发 JS 来电事件；否则发全屏来电通知。 */
    public static void emitIncomingCallToWeb(Context context) {
        // The volatile field is read once, so the check and the use see the same instance.
        SkinNotifyPlugin owner = webBridgeOwner;
        if (owner != null && owner.getBridge() != null) {
            // The payload is a fixed JSON object for the window event: kind morning, firedAt in
            // epoch milliseconds, an empty characterId and source native.
            String payload = "{\"kind\":\"morning\",\"firedAt\":" + System.currentTimeMillis()
                    + ",\"characterId\":\"\",\"source\":\"native\"}";
            owner.getBridge().triggerWindowJSEvent(
                    "pocket-call-incoming",
                    payload
            );
            return;
        }
        // With no loaded plugin or no bridge, the call is shown as the full-screen notification
        // instead.
        postIncomingCall(context);
    }

    public static void cancelMorningCall(Context context) {
        // Must match the action and request code 9102 used in scheduleNextMorningCall, because
        // AlarmManager.cancel finds the alarm through an equal PendingIntent; extras are not part
        // of that match.
        Intent i = new Intent(context, SkinNotifyReceiver.class);
        i.setAction("com.alteria.home.MORNING_CALL");
        PendingIntent p = PendingIntent.getBroadcast(
                context,
                9102,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(p);
    }

    /**
     * Arms a single one-shot alarm for the next occurrence of the stored time. It returns at once
     * while the call is disabled, and uses 07:30 when no time is stored.
     */
    public static void scheduleNextMorningCall(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean enabled = p.getBoolean(KEY_CALL_ENABLED, false);
        if (!enabled) return;
        int hour = p.getInt(KEY_CALL_HOUR, 7);
        int minute = p.getInt(KEY_CALL_MINUTE, 30);

        Calendar trigger = Calendar.getInstance();
        trigger.set(Calendar.HOUR_OF_DAY, hour);
        trigger.set(Calendar.MINUTE, minute);
        trigger.set(Calendar.SECOND, 0);
        trigger.set(Calendar.MILLISECOND, 0);
        // If today's time is already past or exactly now, the alarm moves to tomorrow: with 07:30
        // stored and the clock at 08:00, the trigger becomes 07:30 the next day.
        if (trigger.getTimeInMillis() <= System.currentTimeMillis()) {
            trigger.add(Calendar.DAY_OF_YEAR, 1);
        }

        Intent intent = new Intent(context, SkinNotifyReceiver.class);
        intent.setAction("com.alteria.home.MORNING_CALL");
        // The same action and code 9102 are used every time, so re-arming replaces the previous
        // daily alarm instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(
                context,
                9102,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pending);
        } catch (SecurityException e) {
            am.set(AlarmManager.RTC_WAKEUP, trigger.getTimeInMillis(), pending);
        }
    }

    @PluginMethod
    public void scheduleNotification(PluginCall call) {
        // The id serves as the alarm's request code and, in the receiver, as the notification id.
        // Scheduling again with the same id replaces the earlier alarm, and 9001 is used when no
        // id is given.
        int id = call.getInt("id", 9001);
        // at is epoch milliseconds from JS, truncated to a long.
        long at = (long) call.getDouble("at").doubleValue();
        String title = call.getString("title", "");
        String body = call.getString("body", "");
        String characterId = call.getString("characterId", "");

        // Past or current times are rejected before any alarm is armed.
        if (at <= System.currentTimeMillis()) {
            call.reject("通知时间必须在未来", null, null);
            return;
        }

        Intent intent = new Intent(getContext(), SkinNotifyReceiver.class);
        intent.setAction("com.alteria.home.NOTIFY");
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        // These extras travel to SkinNotifyReceiver; a null characterId is stored as empty.
        intent.putExtra("characterId", characterId != null ? characterId : "");
        PendingIntent pending = PendingIntent.getBroadcast(
                getContext(),
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } catch (SecurityException e) {
            am.set(AlarmManager.RTC_WAKEUP, at, pending);
        }

        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("id", id);
        ret.put("at", at);
        call.resolve(ret);
    }

    @PluginMethod
    public void cancelNotification(PluginCall call) {
        // The intent is rebuilt without extras but still matches the scheduled one, because
        // PendingIntent matching uses action, component and request code, not extras.
        int id = call.getInt("id", 9001);
        Intent intent = new Intent(getContext(), SkinNotifyReceiver.class);
        intent.setAction("com.alteria.home.NOTIFY");
        PendingIntent pending = PendingIntent.getBroadcast(
                getContext(),
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Also removes a notification already posted with the same id, since the receiver posts it
        // under the alarm id.
        nm.cancel(id);

        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void setMorningCall(PluginCall call) {
        // Only an explicit true enables the call; a missing or null value means disabled.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", Boolean.FALSE));
        int hour = call.getInt("hour", 7);
        int minute = call.getInt("minute", 30);
        // Out-of-range values fall back to the 07:30 default field by field, so hour 25 with
        // minute 10 becomes 07:10.
        if (hour < 0 || hour > 23) hour = 7;
        if (minute < 0 || minute > 59) minute = 30;

        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        p.edit()
                .putBoolean(KEY_CALL_ENABLED, enabled)
                .putInt(KEY_CALL_HOUR, hour)
                .putInt(KEY_CALL_MINUTE, minute)
                .apply();

        // The preferences are written first because scheduleNextMorningCall reads them again;
        // apply() updates the in-memory values at once, so that read sees them.
        if (enabled) scheduleNextMorningCall(getContext());
        else cancelMorningCall(getContext());

        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("enabled", enabled);
        // Locale.US keeps ASCII digits; hour 7 and minute 5 give "07:05".
        ret.put("time", String.format(Locale.US, "%02d:%02d", hour, minute));
        call.resolve(ret);
    }

    @PluginMethod
    public void testMorningCall(PluginCall call) {
        // 10 秒后来电，方便锁屏测试接听效果。
        Intent intent = new Intent(getContext(), SkinNotifyReceiver.class);
        // Code 9101 keeps the test alarm apart from the daily 9102 alarm, and the test extra tells
        // the receiver not to re-arm the daily call.
        intent.setAction("com.alteria.home.MORNING_CALL");
        intent.putExtra("test", true);
        PendingIntent pending = PendingIntent.getBroadcast(
                getContext(),
                9101,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        long at = System.currentTimeMillis() + 10_000L;
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
        } catch (SecurityException e) {
            am.set(AlarmManager.RTC_WAKEUP, at, pending);
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("message", "10 秒后来电，可以先锁屏试试全屏效果。");
        call.resolve(ret);
    }

    @PluginMethod
    public void setAvatar(PluginCall call) {
        String dataUrl = call.getString("dataUrl", "");
        String characterName = call.getString("name", "");
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A blank name leaves the previously stored name unchanged.
        if (characterName != null && !characterName.trim().isEmpty()) {
            p.edit().putString(KEY_CHAR_NAME, characterName.trim()).apply();
        }

        File file = new File(getContext().getFilesDir(), AVATAR_FILE);
        JSObject ret = new JSObject();
        // An empty dataUrl clears the avatar, so the notifications then show no picture.
        if (dataUrl == null || dataUrl.trim().isEmpty()) {
            if (file.exists()) file.delete();
            ret.put("ok", true);
            ret.put("cleared", true);
            call.resolve(ret);
            return;
        }
        try {
            // Keeps only what follows the first comma, so "data:image/png;base64,..." yields its
            // base64 part; a string without a comma is decoded whole.
            int comma = dataUrl.indexOf(',');
            String base64 = comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl;
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // The bytes are written without checking that they form an image; undecodable data
            // makes loadAvatarBitmap return null later instead of failing here.
            try (FileOutputStream os = new FileOutputStream(file)) {
                os.write(bytes);
            }
            ret.put("ok", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("保存头像失败：" + e.getMessage(), null, null);
        }
    }

    @PluginMethod
    public void consumePendingCall(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Read-once handoff: the status and time are returned and then removed, so a second call
        // reports pending false.
        String status = p.getString(KEY_CALL_PENDING_STATUS, "");
        JSObject ret = new JSObject();
        if (status == null || status.isEmpty()) {
            ret.put("pending", false);
            call.resolve(ret);
            return;
        }
        ret.put("pending", true);
        ret.put("status", status);
        // at is 0 when a status is stored without a time.
        ret.put("at", p.getLong(KEY_CALL_PENDING_AT, 0L));
        p.edit()
                .remove(KEY_CALL_PENDING_STATUS)
                .remove(KEY_CALL_PENDING_AT)
                .apply();
        call.resolve(ret);
    }

    @PluginMethod
    public void consumePendingNotificationTap(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Counterpart of recordPendingNotificationTap; the stored id is returned once and then
        // cleared.
        String characterId = p.getString(KEY_NOTIFY_PENDING_CHARACTER, "");
        JSObject ret = new JSObject();
        if (characterId == null || characterId.isEmpty()) {
            ret.put("pending", false);
            call.resolve(ret);
            return;
        }
        ret.put("pending", true);
        ret.put("characterId", characterId);
        p.edit().remove(KEY_NOTIFY_PENDING_CHARACTER).apply();
        call.resolve(ret);
    }
}
