/*
 * Receives pushes from the Getui SDK and routes each one into the app. A new client id goes to the
 * JS bridge through SkinPushPlugin. A pass-through message is decoded from UTF-8 JSON into a
 * PushPayload. It is then emitted to JS when the web UI is in the foreground, or posted as a chat
 * notification otherwise. A tapped SDK notification first persists the tap through SkinPushPlugin,
 * then brings the launcher activity forward so the plugin can deliver it once loaded.
 */
package com.alteria.home;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import push.PushPayload;

/**
 * 个推通道的透传接收器。
 *
 * 三个回调：
 * - {@link #onReceiveClientId}：拿到个推推送令牌，emit 给 JS；
 * - {@link #onReceiveMessageData}：一条透传到达——按 {@link PushPayload} 约定解析，
 *   **app 在前台**就 emit 给 JS，**不另起通知**；**app 在后台**就由
 *   {@link SkinPushPlugin#postMessageNotification} 直接贴一条带头像、点开拉回主界面的聊天通知；
 * - {@link #onNotificationMessageClicked}：通知被点——经 {@link SkinPushPlugin#recordPendingTap}
 *   把"哪个角色 / 哪段对话"落盘，再拉起主界面。
 */
public class SkinPushIntentService extends GTIntentService {

  private static final String TAG = "SkinPush";

  @Override
  public void onReceiveClientId(Context context, String clientId) {
    Log.i(TAG, "clientId=" + clientId);
    // emitToken drops the id when no plugin instance has loaded yet or the id is empty. getToken
    // and register can still read it from the SDK later.
    SkinPushPlugin.emitToken(clientId);
  }

  @Override
  public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
    // A null message, an empty payload, or text that fails JSON parsing or PushPayload.fromJson
    // ends the callback with nothing shown or emitted.
    byte[] raw = msg == null ? null : msg.getPayload();
    if (raw == null || raw.length == 0) {
      return;
    }
    PushPayload p;
    try {
      JSONObject json = new JSONObject(new String(raw, StandardCharsets.UTF_8));
      p = PushPayload.fromJson(json);
    } catch (Exception e) {
      Log.w(TAG, "透传 payload 不是约定 JSON，忽略：" + e.getMessage());
      return;
    }

    // The foreground branch passes the payload's own kind through, while the background
    // notification's intent always carries kind "tap".
    if (SkinNotifyPlugin.isWebForeground()) {
      // 在前台：直接 emit 给 JS，不贴通知
      SkinPushPlugin.emitForegroundPush(p.kind, p.characterId, p.pendingId);
    } else {
      // 后台：贴一条带头像的聊天通知，点开即回主界面
      SkinPushPlugin.postMessageNotification(context, p.characterId, p.pendingId, p.title, p.body);
    }
  }

  @Override
  public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
    Log.i(TAG, "notification arrived: " + (msg == null ? "null" : msg.getMessageId()));
  }

  @Override
  public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
    // Starts from a default payload so that a null message or unparseable text still records a
    // tap, just without character or pending ids.
    PushPayload p = new PushPayload(1);
    if (msg != null) {
      String json = msg.getPayload();
      // A blank payload falls back to the message content. If both are null or not JSON, the parse
      // throws and the defaults stay.
      if (json == null || json.trim().isEmpty()) json = msg.getContent();
      try {
        p = PushPayload.fromJson(new JSONObject(json));
      } catch (Exception ignored) {
        // payload 非约定 JSON → 沿用默认值
      }
    }

    // 先落"待定位"的点击：主界面就绪后由插件取走并通知 JS。
    SkinPushPlugin.recordPendingTap(context, "tap", p.characterId, p.pendingId);

    // 拉起主界面（NEW_TASK | CLEAR_TOP），并标记这是一次推送点击。
    try {
      // The tap is already persisted at this point, so the plugin can pick it up in load() even if
      // the activity is created fresh. If the launch fails or there is no launch intent, the
      // stored tap waits for the next load.
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
      if (intent != null) {
        // NEW_TASK is required because this context is not an Activity. CLEAR_TOP reuses an
        // existing instance of the launch activity by clearing whatever sits above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(SkinPushPlugin.EXTRA_PUSH_TAP, true);
        context.startActivity(intent);
      }
    } catch (RuntimeException e) {
      Log.w(TAG, "拉起主界面失败：" + e.getMessage());
    }
  }
}
