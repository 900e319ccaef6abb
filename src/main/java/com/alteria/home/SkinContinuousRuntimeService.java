package com.alteria.home;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;

import androidx.activity.DeferredAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 持续运行时的前台服务：每分钟在后台线程跑一次 tick（DeferredAction kind 11：POST /v1/tick，再拉取动作）。
 * The tick stops the service when the runtime is disabled.
 */
public class SkinContinuousRuntimeService extends Service {
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    static final String CHANNEL_RUNTIME = "skin_runtime";
    static final int NOTIFICATION_ID = 9300;

    public OkHttpClient httpClient = new OkHttpClient();
    private ScheduledExecutorService ticker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // minSdkVersion is 26, so the channel always exists.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL_RUNTIME, "持续运行", NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_RUNTIME)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Skin")
                .setContentText("持续运行中")
                .setOngoing(true)
                .build());
        if (ticker == null) {
            // The tick does blocking network I/O, so it never runs on the main thread.
            ticker = Executors.newSingleThreadScheduledExecutor();
            ticker.scheduleWithFixedDelay(new DeferredAction(11, this), 0, 1, TimeUnit.MINUTES);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (ticker != null) ticker.shutdownNow();
        super.onDestroy();
    }

    /** A request to the backend at base_url + path, with the stored token as a bearer token. */
    public Request.Builder buildRequest(String path) {
        SharedPreferences prefs = getSharedPreferences(SkinContinuousRuntimePlugin.PREFS, MODE_PRIVATE);
        Request.Builder builder = new Request.Builder().url(prefs.getString("base_url", "") + path);
        String token = prefs.getString("token", "");
        if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    /** Fetches this runtime's pending actions; each with a title or body becomes a message notification. */
    public void pollActions() throws IOException, JSONException {
        String runtimeId = getSharedPreferences(SkinContinuousRuntimePlugin.PREFS, MODE_PRIVATE)
                .getString("runtime_id", "default");
        Request request = buildRequest("/v1/actions?runtime_id=" + Uri.encode(runtimeId)).build();
        String text;
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) return;
            text = response.body().string();
        }
        JSONArray actions = new JSONObject(text).getJSONArray("actions");
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String title = action.optString("title");
            String body = action.optString("body");
            if (title.isEmpty() && body.isEmpty()) continue;
            SkinPushPlugin.postMessageNotification(this, action.optString("characterId"),
                    action.optString("id"), title, body);
        }
    }
}
