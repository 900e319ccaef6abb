/*
 * Exposes media and notification features to the web layer through Capacitor: it reads the current
 * media session, asks a music app to play a search query, and reads notification snapshots kept in
 * shared preferences. Each session or notification read first goes through
 * notificationAccessGranted, because getActiveSessions is only allowed for an app whose listener
 * service is enabled. playFromSearch picks one of three routes: a direct session command, a launch
 * plus targeted intent followed by polling, or a generic system intent. The first two routes hand
 * off to playViaSessionVerified, which polls on the main looper until it sees real playback or
 * gives up. Play results that are not rejected carry ok, via and a message, so JS can tell a
 * verified start from a mere request.
 */
package com.alteria.home;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把「一起听歌」的控制能力暴露给 JS。
 * 两块能力：
 *   ① 查正在放什么（读系统媒体会话）
 *   ② 让手机自己放歌（调 App 的语音点播通道；App 内部怎么放由它自己定）
 * skin 完全不知道也不管 App 内部的歌库 / 选歌算法，只管把"查正在放"和"帮我放"两个动作触发给手机。
 */
@CapacitorPlugin(name = "SkinMedia")
public class SkinMediaPlugin extends Plugin {

    /**
     * Reads the secure setting that lists enabled notification listeners as colon-separated
     * flattened component names, and reports whether this app's listener service is among them.
     * Each entry is matched two ways: as the full package/class string ignoring case, or by
     * unflattening it. The second way still matches a short form like package/.Class, whose class
     * is expanded against the package. An empty or missing setting means no listener is enabled,
     * so it returns false.
     */
    private boolean notificationAccessGranted() {
        String flat = Settings.Secure.getString(
            getContext().getContentResolver(),
            "enabled_notification_listeners"
        );
        if (TextUtils.isEmpty(flat)) return false;
        String full = getContext().getPackageName() + "/" + SkinMediaListenerService.class.getName();
        for (String part : flat.split(":")) {
            if (part.equalsIgnoreCase(full)) return true;
            ComponentName cn = ComponentName.unflattenFromString(part);
            if (cn != null
                && cn.getPackageName().equals(getContext().getPackageName())
                && cn.getClassName().equals(SkinMediaListenerService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查"手机正在放什么"——读系统全局唯一一份的媒体会话，覆盖所有放歌 App。
     * tier1：不需要额外授权以外的能力，需要用户在系统里单独开一次「通知使用权」。
     */
    @PluginMethod
    public void getNowPlaying(PluginCall call) {
        // Checked up front because getActiveSessions throws a SecurityException when the given
        // listener component is not enabled, and rejecting here gives a clearer message.
        if (!notificationAccessGranted()) {
            call.reject("还没有授予「通知使用权」，无法知道正在放什么歌。需要先在系统设置里为 skin 打开。");
            return;
        }
        try {
            MediaSessionManager msm = (MediaSessionManager) getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            // The component passed here must be this app's enabled listener; the system checks it
            // as the credential, and it does not filter which apps' sessions come back.
            List<MediaController> sessions = msm.getActiveSessions(
                new ComponentName(getContext(), SkinMediaListenerService.class)
            );
            // Only the first session that has metadata is reported, and sessions without metadata
            // are skipped. If none qualify, the empty-state object below is returned with
            // hasSession false.
            for (MediaController c : sessions) {
                MediaMetadata meta = c.getMetadata();
                if (meta == null) continue;
                PlaybackState playback = c.getPlaybackState();
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("hasSession", true);
                // playing is true only for STATE_PLAYING; paused, buffering or a null state all
                // report false while the track fields are still filled.
                out.put("playing", playback != null && playback.getState() == PlaybackState.STATE_PLAYING);
                out.put("title", safeString(meta.getString(MediaMetadata.METADATA_KEY_TITLE)));
                out.put("artist", safeString(meta.getString(MediaMetadata.METADATA_KEY_ARTIST)));
                out.put("album", safeString(meta.getString(MediaMetadata.METADATA_KEY_ALBUM)));
                out.put("appPackage", safeString(c.getPackageName()));
                out.put("appName", resolveLabel(c.getPackageName()));
                call.resolve(out);
                return;
            }
            JSObject empty = new JSObject();
            empty.put("ok", true);
            empty.put("hasSession", false);
            empty.put("message", "现在没有任何 App 在放歌。");
            call.resolve(empty);
        } catch (SecurityException e) {
            call.reject("系统拒绝了媒体会话查询：把「通知使用权」关掉再重新打开一次通常能恢复。");
        } catch (Exception e) {
            call.reject("读取正在播放失败：" + e.getMessage());
        }
    }

    /** 是否已经打开「通知使用权」。 */
    @PluginMethod
    public void isPermitted(PluginCall call) {
        JSObject out = new JSObject();
        out.put("permitted", notificationAccessGranted());
        call.resolve(out);
    }

    /** 跳到系统「通知使用权」设置页，让用户手动打开（一次性，读取正在播放前置）。 */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /**
     * 让手机**自己**放歌。给一个要播的歌/语义提示（+ 可选的 App 名字），
     * 通过媒体会话或系统语音搜歌通道触发放歌。skin 不管 App 内部怎么放，只管点一下；放不放得出来、放哪首
     * 都是"App + 系统"在管。
     *
     * 能不能真的出声取决于目标 App 是否支持外部点播，所以返回里带 via 与明确的 message，
     * **绝不能把"已点歌"直接当成"已经放出来了"**。
     */
    @PluginMethod
    public void playFromSearch(PluginCall call) {
        // query is required: blank or whitespace-only input is rejected, and every route sends the
        // trimmed form.
        String query = call.getString("query", "");
        if (query == null || query.trim().isEmpty()) {
            call.reject("没有指定要播放的歌曲或关键词");
            return;
        }
        String appName = call.getString("appName", "");

        // 通用语音搜歌意图（没指定 App 时用）
        Intent i = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
        i.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
        i.putExtra(SearchManager.QUERY, query.trim());

        // 指定了 App 名字：按启动器里的名称找到对应包名
        String targetPackage = null;
        // The app name is matched as a case-insensitive substring against launcher labels, and the
        // first hit in the list from queryIntentActivities wins; for example, appName "Music"
        // matches any label containing "music". A name that matches nothing rejects the call
        // instead of falling back to the generic intent.
        if (appName != null && !appName.trim().isEmpty()) {
            PackageManager pm = getContext().getPackageManager();
            Intent probe = new Intent(Intent.ACTION_MAIN);
            probe.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(probe, 0);
            String needle = appName.trim().toLowerCase(Locale.getDefault());
            for (ResolveInfo r : apps) {
                String label = String.valueOf(r.loadLabel(pm)).toLowerCase(Locale.getDefault());
                if (label.contains(needle)) {
                    targetPackage = r.activityInfo.packageName;
                    break;
                }
            }
            if (targetPackage == null) {
                call.reject("没找到叫「" + appName + "」的 App");
                return;
            }
        }

        // ═══ 第一路：直接用媒体会话控制器点播（不经 Activity）═══
        // 按 packageName 找到目标音乐 App 的 MediaSession（没指定 App 就取第一个活跃会话），直接调 playFromSearch。
        // 前提：已授权通知使用权，且目标 App 有活跃会话。
        // 找到会话就交给 playViaSessionVerified 校验并返回；找不到再降级到下面的 intent 通道。
        if (notificationAccessGranted()) {
            // Without a target package the first active session of any app is used, so the query
            // goes to whichever player comes first in the list; with a target, only that package's
            // session qualifies.
            try {
                MediaSessionManager msm = (MediaSessionManager) getContext()
                    .getSystemService(Context.MEDIA_SESSION_SERVICE);
                List<MediaController> active = msm.getActiveSessions(
                    new ComponentName(getContext(), SkinMediaListenerService.class)
                );
                MediaController chosen = null;
                for (MediaController c : active) {
                    if (targetPackage != null) {
                        if (c.getPackageName().equals(targetPackage)) { chosen = c; break; }
                    } else {
                        chosen = c; break;
                    }
                }
                if (chosen != null) {
                    // afterIntent is false because this session existed before the command, so its
                    // current title and playing state become the baseline.
                    playViaSessionVerified(chosen, chosen.getPackageName(), query.trim(), call, false);
                    return;
                }
            } catch (Exception ignored) {
                // 拿不到会话 → 走下面的 intent 降级，不立刻失败
            }
        }

        // ═══ 第二路（降级）：经系统 Intent 通道让目标 App 自己放 ═══
        // 适用：拿不到目标 App 的会话控制器时，唤起它并触发搜索点播。
        if (targetPackage != null) {
            // Copied into final locals because the polling lambda below captures them.
            final String pkg = targetPackage;
            final String q = query.trim();

            // 先把目标 App 拉到前台。这里成功与否不能说明真的放起来了，
            // 下面的 intent 点播 + 多轮会话校验才是真正的成败判定。
            try {
                // A failed launch is swallowed; the outcome is decided only by the session polling
                // that follows.
                Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(pkg);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(launch);
                }
            } catch (Exception ignored) {
                // 拉起失败不影响下面的点播
            }

            // 再精准点播这个包。同样不能靠这里的 catch 判断成败。
            try {
                Intent play = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                play.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
                play.putExtra(SearchManager.QUERY, q);
                // setPackage limits the play intent to the chosen app, so no other player receives
                // it.
                play.setPackage(pkg);
                play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(play);
            } catch (Exception ignored) {
                // 包内点播不支持
            }

            // 唯一可信的判定【播放】：轮询它的媒体会话，再交给 playViaSessionVerified 确认是否真的 PLAYING。
            if (!notificationAccessGranted()) {
                // Without notification access the session cannot be read, so the result is
                // reported as unverified right after the intents are sent, with no polling.
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("via", "launch_no_permission");
                out.put("query", q);
                out.put("app", resolveLabel(pkg));
                out.put("message", "已经打开「" + resolveLabel(pkg) + "」并搜了这首歌，但要让我能自动点播、确认真的放起来，需要先授予「通知使用权」（在 skin 设置的『一起听歌』里开）。现在请如实告诉用户：App 已打开，麻烦手动点一下播放；想让我以后直接放，就去授权通知使用权。不要说你已经放好了。");
                call.resolve(out);
                return;
            }
            MediaSessionManager msmL = (MediaSessionManager) getContext().getSystemService(Context.MEDIA_SESSION_SERVICE);
            // Polling runs on the main looper, and the call stays pending until one of the
            // branches below resolves it.
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            // Single-element arrays act as mutable holders: a lambda may only capture effectively
            // final locals, and the runnable must reschedule itself through check[0].
            final int[] tries = {0};
            final Runnable[] check = new Runnable[1];
            check[0] = () -> {
                tries[0]++;
                try {
                    for (MediaController c : msmL.getActiveSessions(
                        new ComponentName(getContext(), SkinMediaListenerService.class))) {
                        if (c.getPackageName().equals(pkg)) {
                            // afterIntent true makes any PLAYING state count as success, since no
                            // session for this package was found before the intents were sent.
                            playViaSessionVerified(c, pkg, q, call, true);
                            return;
                        }
                    }
                } catch (Exception ignored) {}
                // There are two checks in all: the first runs at 2.5 s, and if the app still has
                // no session a second runs at 5 s, after which launch_only is returned.
                if (tries[0] < 2) {
                    handler.postDelayed(check[0], 2500);
                    return;
                }
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("via", "launch_only");
                out.put("query", q);
                out.put("app", resolveLabel(pkg));
                out.put("message", "已经打开「" + resolveLabel(pkg) + "」，但它没有开放可自动点播的通道（有的 App/版本不支持外部点歌，或还停在登录/启动页）。请如实告诉用户：App 已打开、也搜了这首歌，麻烦手动点一下播放；或者先随便放一首歌建立播放状态，之后我再点就能直接切。不要说你已经放好了。");
                call.resolve(out);
            };
            handler.postDelayed(check[0], 2500);
            return;
        }

        // 没指定 App：用通用语音搜歌意图扔给系统（系统会找个音乐 App 处理）。
        // 这条路 skin 无法确认是哪个 App、也无法验证真的起播 → 只能 best-effort，如实交代。
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No app was named, so the generic intent goes to the system. Success here only means some
        // activity accepted it, hence ok true with via intent but no verification.
        try {
            getContext().startActivity(i);
        } catch (Exception e) {
            call.reject("没有 App 能响应点歌请求：" + e.getMessage());
            return;
        }
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("via", "intent");
        out.put("query", query.trim());
        out.put("app", "系统默认音乐 App");
        out.put("message", "已用系统点歌意图发出请求，但没有指定音乐 App、也不保证真的开始播放。更可靠的做法：明确指定 appName（如\"网易云音乐\"），我会打开它并通过播放通道真正点歌。不要笃定地说已经放上了，可以问用户有没有听到。");
        call.resolve(out);
    }

    /** 校验放歌是否"真的开始播放"。轮询该 App 的媒体会话最多 5 次（首次 0.9 秒后，之后每 0.7 秒一次）：
     *  成功判定 = 出现 PLAYING 且（播放内容换了 或 本来就没在放）——换歌/起播都算。
     *  绝不因为"先轮询再判定"就先返回 ok，避免把尚未发生的播放误报成已切到。 */
    private void playViaSessionVerified(MediaController c, String pkg, String q, PluginCall call, boolean afterIntent) {
        // 记下下单瞬间正在放的歌名，用来判断“真的换歌了”
        String prevTitle = "";
        // These are captured before the command is sent, so later polls can tell a real switch or
        // start from the state that was already there. After the targeted intent the app had no
        // session before it, so nothing was playing and the state found now is the intent's doing.
        boolean wasPlaying = false;
        try {
            // The baseline reads are best-effort: if they throw, prevTitle stays empty and
            // wasPlaying false, and the check below then accepts any playing state.
            MediaMetadata m0 = afterIntent ? null : c.getMetadata();
            if (m0 != null) prevTitle = safeString(m0.getString(MediaMetadata.METADATA_KEY_TITLE));
            PlaybackState s0 = c.getPlaybackState();
            wasPlaying = !afterIntent && s0 != null && s0.getState() == PlaybackState.STATE_PLAYING;
        } catch (Exception ignored) {}
        final String before = prevTitle;
        final boolean wasPl = wasPlaying;
        try {
            // The command is sent through the session's transport controls with no extras. If
            // sending fails, the call resolves at once with not_verified and is not rejected.
            c.getTransportControls().playFromSearch(q, null);
        } catch (Exception e) {
            call.resolve(playFailed(pkg, q, "点歌指令发送失败：" + e.getMessage()));
            return;
        }
        android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
        final int[] tries = {0};
        final Runnable[] v = new Runnable[1];
        // The first poll runs at 0.9 s, then every 0.7 s for up to five polls, so the last one
        // runs about 3.7 s after the command (0.9 + 4 × 0.7).
        v[0] = () -> {
            tries[0]++;
            try {
                PlaybackState s = c.getPlaybackState();
                MediaMetadata m = c.getMetadata();
                String now = m != null ? safeString(m.getString(MediaMetadata.METADATA_KEY_TITLE)) : "";
                boolean playing = s != null && s.getState() == PlaybackState.STATE_PLAYING;
                // 标题换了，或原先就没在放，才算真的换歌/起播
                boolean changed = !now.isEmpty() && !now.equals(before);
                if (playing && (changed || !wasPl)) {
                    JSObject out = new JSObject();
                    out.put("ok", true);
                    out.put("via", "session_verified");
                    out.put("query", q);
                    out.put("app", resolveLabel(pkg));
                    out.put("nowPlaying", now);
                    out.put("message", "已经在「" + resolveLabel(pkg) + "」放起来了" + (now.isEmpty() ? "" : "：" + now) + "。");
                    call.resolve(out);
                    return;
                }
            } catch (Exception ignored) {}
            // 最多查 5 次
            if (tries[0] < 5) {
                handler.postDelayed(v[0], 700);
                return;
            }
            // 切歌指令已送达，但确认不了是否真换到——如实说没确认，不说失败、也不说成功
            call.resolve(playFailed(pkg, q,
                "已经打开「" + resolveLabel(pkg) + "」，但这首歌没有真正开始播放——" +
                resolveLabel(pkg) + " 这类 App 大多不支持被外部程序直接点歌。" +
                "请如实告诉用户：没能自动放上，麻烦在 App 里手动搜索并点一下播放。绝对不要说你已经放好了。"));
        };
        handler.postDelayed(v[0], 900);
    }

    /**
     * Shared shape for unverified outcomes: ok false and via not_verified, plus the app label and
     * the caller's message.
     */
    private JSObject playFailed(String pkg, String q, String message) {
        JSObject out = new JSObject();
        out.put("ok", false);
        out.put("via", "not_verified");
        out.put("query", q);
        out.put("app", resolveLabel(pkg));
        out.put("message", message);
        return out;
    }

    /* ============ 消息通知透传（tier2）：通知快照写进 SharedPreferences，这里读出给 JS ============ */
    private static final String MSG_PREFS = "skin_msg_notify";

    /** 给了通知使用权 + ta 在 skin 内开了开关，才读得到。 */
    @PluginMethod
    public void getRecentMessages(PluginCall call) {
        // Both notification access and the stored enabled flag are required, and the flag defaults
        // to false until setMessageAccess turns it on.
        if (!notificationAccessGranted()) {
            call.reject("还没有授予「通知使用权」，无法读取消息通知。需要先在系统设置里为 skin 打开。");
            return;
        }
        SharedPreferences sp = getContext().getSharedPreferences(MSG_PREFS, Context.MODE_PRIVATE);
        if (!sp.getBoolean("enabled", false)) {
            call.reject("「允许 TA 查看消息通知」开关没打开。");
            return;
        }
        // limit defaults to 20 and is clamped to 1..40; for example, 0 becomes 1 and 100 becomes
        // 40.
        int limit = call.getInt("limit", 20);
        if (limit < 1) limit = 1;
        if (limit > 40) limit = 40;
        try {
            JSONArray all = new JSONArray(sp.getString("items", "[]"));
            // The stored list is passed through the listener service's filter. When the filter
            // drops entries, the shorter list is written back, so later reads start from the
            // filtered set.
            JSONArray clean = SkinMediaListenerService.filterOutClashItems(all);
            if (clean.length() != all.length()) {
                sp.edit().putString("items", clean.toString()).apply();
            }
            JSArray out = new JSArray();
            // Takes the last limit entries and walks them from the end backward, so the output is
            // in reverse stored order; with 50 stored and limit 20 it visits indices 49 down to
            // 30. Non-object entries are skipped and not replaced, so fewer than limit items can
            // come back.
            int from = Math.max(0, clean.length() - limit);
            for (int i = clean.length() - 1; i >= from; i--) {
                JSONObject o = clean.optJSONObject(i);
                if (o == null) continue;
                JSObject item = new JSObject();
                item.put("app", o.optString("app"));
                item.put("title", o.optString("title"));
                item.put("text", o.optString("text"));
                // A missing text field comes back as an empty string and a missing timestamp as 0.
                item.put("at", o.optLong("at", 0));
                out.put(item);
            }
            JSObject res = new JSObject();
            res.put("ok", true);
            res.put("messages", out);
            call.resolve(res);
        } catch (Exception e) {
            call.reject("读取消息通知失败：" + e.getMessage());
        }
    }

    /**
     * Removes only the stored items and leaves the enabled flag as it is, so access stays on or
     * off.
     */
    @PluginMethod
    public void clearMessages(PluginCall call) {
        getContext().getSharedPreferences(MSG_PREFS, Context.MODE_PRIVATE).edit().remove("items").apply();
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
    }

    /** 设置里的 ta 开关：是否允许 skin 查看"消息通知"。 */
    @PluginMethod
    public void setMessageAccess(PluginCall call) {
        // Boolean.TRUE.equals turns a null from getBoolean into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        getContext().getSharedPreferences(MSG_PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", on).apply();
        JSObject out = new JSObject();
        out.put("ok", true);
        out.put("enabled", on);
        call.resolve(out);
    }

    /**
     * Falls back to the package name when the app is not installed or the lookup fails, and to an
     * empty string for a null package.
     */
    private String resolveLabel(String pkg) {
        try {
            PackageManager pm = getContext().getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (Exception e) {
            return pkg == null ? "" : pkg;
        }
    }

    /**
     * Maps null to an empty string so title, artist, album and package fields are always strings.
     */
    private String safeString(String s) {
        return s == null ? "" : s;
    }
}
