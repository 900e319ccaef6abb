/*
 * Bridges Getui push events to JS listeners of the "SkinPush" plugin. Static entry points called
 * from SkinPushIntentService reach the live plugin through bridgeOwner, which load() sets. Every
 * emit is posted to the main looper. Token and foreground events are dropped while no plugin is
 * loaded. Taps, by contrast, are written to one SharedPreferences slot and emitted by
 * flushPendingTap, either immediately or at the next load(). Background messages become a single
 * overwriting notification whose intent carries the character and pending ids to MainActivity.
 */
package com.alteria.home;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.igexin.sdk.PushManager;

import androidx.activity.DeferredArgumentAction;

import org.json.JSONObject;

/**
 * 个推推送桥。
 *
 * 职责：
 * - {@link #register(PluginCall)}：初始化个推 SDK、绑定透传接收器
 *   {@link SkinPushIntentService}、取 clientId（推送令牌），回传给 JS；
 * - {@link #getToken(PluginCall)}：取当前的 clientId；
 * - {@link #emitToken(String)} / {@link #emitForegroundPush} / {@link #recordPendingTap}
 *   被接收器静态调用，把个推事件 emit 给 JS；
 * - {@link #flushPendingTap()}：插件加载（主界面就绪）时把落盘的点击取走 emit 给 JS，
 *   取走即清。
 */
@CapacitorPlugin(name = "SkinPush")
public class SkinPushPlugin extends Plugin {

  /**
   * One slot only: a second tap recorded before a flush overwrites the first.
   */
  static final String PREFS = "skin_push";
  static final String KEY_PENDING_TAP = "push_pending_tap";

  /** 个推点击↔MainActivity 的意图 extra 键。 */
  static final String EXTRA_PUSH_TAP = "skinPushTap";
  static final String EXTRA_KIND = "pushKind";
  static final String EXTRA_CHARACTER_ID = "pushCharacterId";
  static final String EXTRA_PENDING_ID = "pushPendingId";
  /** 角色消息通道 id。 */
  static final String CHANNEL_MESSAGES = "character_messages";
  /** 角色消息通知的固定 id——新消息覆盖而非堆叠。 */
  static final int MESSAGE_NOTIFICATION_ID = 9200;

  /** load() 置位；静态入口经它把事件 emit 给 JS。 */
  private static volatile SkinPushPlugin bridgeOwner;
  /**
   * Receiver callbacks can arrive on non-main threads, so notifyListeners is always routed through
   * this handler.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Only reads the id; it returns an empty string if the SDK has not been initialized or throws.
   */
  @PluginMethod
  public void getToken(PluginCall call) {
    String cid = getClientIdQuietly(getContext().getApplicationContext());
    JSObject ret = new JSObject();
    ret.put("clientId", cid);
    ret.put("vendorChannel", vendorChannel());
    call.resolve(ret);
  }

  @Override
  public void load() {
    // The owner is set before flushing, so a tap recorded after this point is flushed right away
    // instead of waiting in storage.
    bridgeOwner = this;
    // 主界面就绪：把已落盘的点击取走并通知 JS。
    flushPendingTap();
  }

  @PluginMethod
  public void register(PluginCall call) {
    // The application context is passed so the worker thread holds no reference to the activity.
    Context app = getContext().getApplicationContext();
    // 初始化与取 clientId 放到后台线程：clientId 一时拿不到时最多再等 3 秒。
    Thread worker = new Thread(new DeferredArgumentAction(5, app, call), "skin-push-register");
    worker.start();
  }

  /** register() 的后台任务体（经 DeferredArgumentAction kind 5 在 "skin-push-register" 线程上运行）。 */
  public static void initializePush(Context app, PluginCall call) {
      // Any Throwable from initialization rejects the call, and no client-id polling happens.
      try {
        PushManager.getInstance().initialize(app);
        PushManager.getInstance().registerPushIntentService(app, SkinPushIntentService.class);
      } catch (Throwable t) {
        call.reject("个推初始化失败：" + t.getMessage());
        return;
      }
      String cid = getClientIdQuietly(app);
      // Polls every 200 ms for up to 3000 ms. For example, if the id appears at 700 ms, the 800 ms
      // poll sees it and the call resolves then.
      long deadline = SystemClock.elapsedRealtime() + 3000;
      while ((cid == null || cid.isEmpty()) && SystemClock.elapsedRealtime() < deadline) {
        SystemClock.sleep(200);
        cid = getClientIdQuietly(app);
      }
      // Resolves with ok true even when the deadline passed with no id, so JS receives an empty
      // clientId and must wait for the pushToken event.
      JSObject ret = new JSObject();
      ret.put("ok", true);
      ret.put("clientId", cid == null ? "" : cid);
      ret.put("vendorChannel", vendorChannel());
      call.resolve(ret);
  }

  /**
   * Maps a null id and any SDK Throwable to an empty string, so callers only test for emptiness.
   */
  private static String getClientIdQuietly(Context context) {
    try {
      String cid = PushManager.getInstance().getClientid(context);
      return cid == null ? "" : cid;
    } catch (Throwable t) {
      return "";
    }
  }

  /** 个推令牌回调（{@link SkinPushIntentService#onReceiveClientId}）→ emit 给 JS。 */
  public static void emitToken(String clientId) {
    // Reads the volatile field once into a local, so the null check and the emit use the same
    // instance.
    SkinPushPlugin p = bridgeOwner;
    if (p == null || clientId == null || clientId.isEmpty()) {
      return;
    }
    JSObject data = new JSObject();
    data.put("token", clientId);
    data.put("vendorChannel", vendorChannel());
    p.emitOnMain("pushToken", data);
  }

  /** 个推点击 JSObject 构造。 */
  private static JSObject tapPayload(String kind, String characterId, String pendingId) {
    JSObject data = new JSObject();
    // Normalizes missing values: a null or empty kind becomes "tap", and null ids become empty
    // strings. For example, (null, "c1", null) gives kind tap, characterId c1, pendingId "".
    data.put("kind", kind == null || kind.isEmpty() ? "tap" : kind);
    data.put("characterId", characterId == null ? "" : characterId);
    data.put("pendingId", pendingId == null ? "" : pendingId);
    return data;
  }

  /**
   * 由 {@link #emitOnMain} 在主线程调用；notifyListeners 抛出的运行时异常一律吞掉。
   */
  private void notifyListenersSafely(String eventName, JSObject data) {
    try {
      notifyListeners(eventName, data);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * app **在前台**收到透传消息 → emit 给 JS，不另起通知。
   * 经单例句柄发，由 {@link SkinPushIntentService} 静态调（它不直接持 Plugin 实例）。
   */
  public static void emitForegroundPush(String kind, String characterId, String pendingId) {
    // Without a loaded plugin the event is dropped, not stored, unlike recordPendingTap.
    SkinPushPlugin p = bridgeOwner;
    if (p == null) {
      return;
    }
    p.emitOnMain("pushTap", tapPayload(kind, characterId, pendingId));
  }

  /**
   * app **在后台**收到透传 → 贴一条聊天通知：标题=payload 的 title（缺失时用
   * {@link SkinNotifyPlugin#characterName}）、内容=正文，由
   * {@link SkinNotifyPlugin#buildAvatarNotification} 构建；点开拉起 MainActivity
   * （经 intent extra 带上角色与待定位 id），固定 id 让新消息覆盖。
   */
  public static void postMessageNotification(Context context, String characterId, String pendingId,
                                      String title, String body) {
    // 先确保消息通道存在。
    ensureCharacterMessagesChannel(context);

    // This is an explicit intent to MainActivity. The extras carry kind, character and pending id
    // so MainActivity can locate the conversation without reading the stored tap.
    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(EXTRA_PUSH_TAP, true);
    intent.putExtra(EXTRA_KIND, "tap");
    intent.putExtra(EXTRA_CHARACTER_ID, characterId == null ? "" : characterId);
    intent.putExtra(EXTRA_PENDING_ID, pendingId == null ? "" : pendingId);
    // The notification id doubles as the request code. With FLAG_UPDATE_CURRENT, the single
    // PendingIntent's extras are replaced by the newest message, matching the notification that
    // overwrites the old one.
    PendingIntent pi = PendingIntent.getActivity(context, MESSAGE_NOTIFICATION_ID, intent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    String characterName = SkinNotifyPlugin.characterName(context);
    // payload 的 title 缺失时兜底本地角色名。
    String t = (title == null || title.trim().isEmpty()) ? characterName : title.trim();
    // A title of "  Mia " becomes "Mia"; a null or all-space title uses the locally stored
    // character name. A null body becomes an empty string.
    Notification n = SkinNotifyPlugin.buildAvatarNotification(
        context, CHANNEL_MESSAGES, t, body == null ? "" : body, pi);
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(MESSAGE_NOTIFICATION_ID, n);
  }

  /** 显式创建/更新角色消息通道。 */
  public static void ensureCharacterMessagesChannel(Context context) {
    // Channels exist only from API 26, and there a notification posted to a channel that has not
    // been created is not shown. Creating an existing channel id again does not add a second one.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.createNotificationChannel(NotificationHelper.createCharacterMessagesChannel());
  }

  /**
   * 落盘"待定位"的点击——供个推点击回调调用。
   * 插件已加载就立即 {@link #flushPendingTap()}，否则等 {@link #load()} 时取走并 emit。
   */
  public static void recordPendingTap(Context context, String kind, String characterId, String pendingId) {
    if (context == null) {
      return;
    }
    // SharedPreferences.apply updates the in-memory values immediately, so a flush right after
    // this sees the new tap even before the disk write finishes.
    JSObject data = tapPayload(kind, characterId, pendingId);
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_PENDING_TAP, data.toString())
      .apply();
    // If no plugin is loaded, the tap stays stored until load() flushes it.
    SkinPushPlugin p = bridgeOwner;
    if (p != null) {
      p.flushPendingTap();
    }
  }

  /**
   * 取走落盘的点击并 emit 给 JS。无记录则静默不 emit。
   */
  private void flushPendingTap() {
    SharedPreferences sp = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String raw = sp.getString(KEY_PENDING_TAP, "");
    if (raw == null || raw.isEmpty()) {
      return;
    }
    // The key is removed before emitting so a later load() cannot deliver the same tap twice.
    sp.edit().remove(KEY_PENDING_TAP).apply();

    JSObject data = new JSObject();
    try {
      JSONObject o = new JSONObject(raw);
      data.put("kind", o.optString("kind", "tap"));
      data.put("characterId", o.optString("characterId", ""));
      data.put("pendingId", o.optString("pendingId", ""));
    } catch (Exception e) {
      // A stored value that is not valid JSON still emits a plain tap with empty ids rather than
      // being lost.
      data.put("kind", "tap");
      data.put("characterId", "");
      data.put("pendingId", "");
    }
    emitOnMain("pushTap", data);
  }

  private void emitOnMain(String eventName, JSObject data) {
    // Posting also decouples the caller from listener failures, which notifyListenersSafely
    // swallows.
    mainHandler.post(() -> notifyListenersSafely(eventName, data));
  }

  /** 当前机型对应的厂商通道（仅按制造商识别；未识别的机型返回空串）。 */
  public static String vendorChannel() {
    // Matching is by substring of the lower-cased manufacturer, checked in this order. For
    // example, "OnePlus" gives "oppo", "Redmi" gives "xiaomi", and an unlisted maker gives "".
    String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
    if (manufacturer.contains("huawei")) return "huawei";
    if (manufacturer.contains("honor")) return "honor";
    if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) return "xiaomi";
    if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("realme")) return "oppo";
    if (manufacturer.contains("vivo") || manufacturer.contains("iqoo")) return "vivo";
    return "";
  }
}
