package com.alteria.home;

import android.app.Notification;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通知使用权对应的监听服务：让 SkinMediaPlugin 能查询媒体会话；开关打开时把别的 App 的消息通知存进
 * "skin_msg_notify" 的 items（最多 50 条，旧的在前），供 getRecentMessages 读取。
 */
public class SkinMediaListenerService extends NotificationListenerService {
    private static final Object ITEMS_LOCK = new Object();
    private static final int MAX_ITEMS = 50;

    /**
     * Returns a new array without the entries that are not objects or whose app is the Clash
     * proxy tool, whose constant traffic notifications would flood the list. The input is left as
     * it is.
     */
    public static JSONArray filterOutClashItems(JSONArray items) {
        JSONArray out = new JSONArray();
        if (items == null) return out;
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            if (o.optString("app", "").toLowerCase(Locale.ROOT).contains("clash")) continue;
            out.put(o);
        }
        return out;
    }

    @Override // android.service.notification.NotificationListenerService
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || getPackageName().equals(sbn.getPackageName())) return;
        SharedPreferences sp = getSharedPreferences("skin_msg_notify", MODE_PRIVATE);
        if (!sp.getBoolean("enabled", false)) return;
        Notification n = sbn.getNotification();
        if (n == null || sbn.isOngoing() || (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        Bundle extras = n.extras;
        if (extras == null) return;
        CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (TextUtils.isEmpty(text)) text = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (TextUtils.isEmpty(text)) return;
        try {
            JSONObject item = new JSONObject();
            item.put("app", appLabel(sbn.getPackageName()));
            item.put("title", title == null ? "" : title.toString());
            item.put("text", text.toString());
            item.put("at", sbn.getPostTime());
            synchronized (ITEMS_LOCK) {
                JSONArray all = new JSONArray(sp.getString("items", "[]"));
                all.put(item);
                JSONArray clean = filterOutClashItems(all);
                // Only the newest MAX_ITEMS stay, oldest first; the reader walks from the end.
                JSONArray kept = new JSONArray();
                for (int i = Math.max(0, clean.length() - MAX_ITEMS); i < clean.length(); i++) {
                    kept.put(clean.get(i));
                }
                sp.edit().putString("items", kept.toString()).apply();
            }
        } catch (Exception e) {
            Log.w("SkinMedia", "store notification failed: " + e.getMessage());
        }
    }

    private String appLabel(String pkg) {
        try {
            PackageManager pm = getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) {
            return pkg;
        }
    }
}
