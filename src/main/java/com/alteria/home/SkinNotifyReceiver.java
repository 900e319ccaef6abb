/*
 * Handles the alarms armed by SkinNotifyPlugin and the boot broadcast, choosing what to do by
 * intent action. A NOTIFY alarm posts the styled notification built from the extras set in
 * scheduleNotification. A MORNING_CALL alarm shows the call either in the WebView or as a
 * full-screen notification, then re-arms the daily alarm unless it was a test. After boot, it
 * re-arms the daily call and restarts the continuous runtime when that is enabled; any other
 * action does nothing.
 */
package com.alteria.home;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * AlarmManager 触发落点：
 * - NOTIFY → 发一条皮肤风格的 IM 通知（大头像、角色名）。
 * - MORNING_CALL → 来电。后台：全屏来电通知；前台：发 JS 事件给 WebView。
 * - BOOT_COMPLETED → 重新排期早安来电。
 */
public class SkinNotifyReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A null intent becomes "", and a null action becomes the string "null"; neither matches
        // any branch below.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if ("com.alteria.home.NOTIFY".equals(action)) {
            int id = intent.getIntExtra("id", 9001);
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String characterId = intent.getStringExtra("characterId");
            SkinNotifyPlugin.ensureGeneralChannel(context);

            Intent launch = new Intent(context, MainActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (characterId != null && !characterId.isEmpty()) {
                launch.putExtra("characterId", characterId);
            }
            // Using the notification id as the request code gives each notification its own launch
            // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another notification's
            // characterId extra.
            PendingIntent pending = PendingIntent.getActivity(
                    context,
                    id,
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            NotificationManager nm = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(id, SkinNotifyPlugin.buildAvatarNotification(
                    context,
                    SkinNotifyPlugin.CHANNEL_GENERAL,
                    title,
                    body,
                    pending
            ));
            return;
        }

        if ("com.alteria.home.MORNING_CALL".equals(action)) {
            if (SkinNotifyPlugin.isWebForeground()) {
                // 前台：交给 WebView 处理来电。
                SkinNotifyPlugin.emitIncomingCallToWeb(context);
            } else {
                // 后台：发全屏来电通知。
                SkinNotifyPlugin.postIncomingCall(context);
            }
            // A missing test extra counts as a real daily alarm, and alarms are one-shot, so that
            // case must re-arm here.
            boolean isTest = intent.getBooleanExtra("test", false);
            if (!isTest) {
                // 仅正式每日预约触发后排下一天；测试不影响既有计划
                SkinNotifyPlugin.scheduleNextMorningCall(context);
            }
            return;
        }

        // Alarms do not survive a reboot, so the daily call is armed again here.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            SkinNotifyPlugin.scheduleNextMorningCall(context);
            if (SkinContinuousRuntimePlugin.enabled(context)) {
                SkinContinuousRuntimePlugin.start(context);
            }
        }
    }
}
