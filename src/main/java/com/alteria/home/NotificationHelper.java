package com.alteria.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * API 26+ notification helpers: the app's channels and channel-bound builders. Callers check the
 * API level first.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    /** 普通通知渠道（头像通知）。 */
    public static NotificationChannel createGeneralChannel() {
        return new NotificationChannel(SkinNotifyPlugin.CHANNEL_GENERAL, "消息提醒", NotificationManager.IMPORTANCE_HIGH);
    }

    /** 来电渠道；高优先级才允许全屏 intent。铃声由调用方设置后再创建。 */
    public static NotificationChannel createCallChannel() {
        return new NotificationChannel(SkinNotifyPlugin.CHANNEL_CALL, "来电", NotificationManager.IMPORTANCE_HIGH);
    }

    /** 像来电一样的振动：响一秒、停一秒。 */
    public static void enableVibration(NotificationChannel ch) {
        ch.enableVibration(true);
        ch.setVibrationPattern(new long[]{0, 1000, 1000});
    }

    public static Notification.Builder notificationBuilder(Context c, String channelId) {
        return new Notification.Builder(c, channelId);
    }

    public static Notification.Builder callNotificationBuilder(Context c) {
        return new Notification.Builder(c, SkinNotifyPlugin.CHANNEL_CALL);
    }

    /** 角色消息渠道；再次创建只会更新名字。 */
    public static NotificationChannel createCharacterMessagesChannel() {
        return new NotificationChannel(SkinPushPlugin.CHANNEL_MESSAGES, "角色消息", NotificationManager.IMPORTANCE_HIGH);
    }
}
