/*
 * Exposes JavaScript-callable methods that read and write one private SharedPreferences file,
 * skin_app_lock. It holds the locked package set, a timed conversation lockdown, jealousy and
 * sleep settings, and one-shot event records. Setters clamp their inputs and write with apply(),
 * so the disk write happens in the background. Consume methods read an event and then remove its
 * keys, so each event is handed out once. The locking paths (lockApps, lockConversation) refuse
 * when SkinAppLockService.isDormantOrSleeping says so, and otherwise need the accessibility
 * service listed as enabled in secure settings plus a heartbeat timestamp at most 20 seconds old.
 */
package com.alteria.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 维护 SkinAppLockService 要拦截的 App 名单、对话锁定、嫉妒与睡眠配置，数据都存在 SharedPreferences 里。
 */
@CapacitorPlugin(name = "SkinAppLock")
public class SkinAppLockPlugin extends Plugin {

    /**
     * Gathers the permission and heartbeat state, the active flag, lock_launch_blocked and the
     * locked apps with their labels into one response.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
        boolean active = p.getBoolean("active", false);
        Set<String> stored = p.getStringSet("locked_packages", new HashSet<String>());
        // The set from getStringSet must not be modified in place, so it is copied before removing
        // anything and writing it back.
        Set<String> pkgs = new HashSet<>(stored);
        // 名单里不能有本 App 自己；读到时清掉并写回。
        if (pkgs.remove(getContext().getPackageName())) {
            p.edit().putStringSet("locked_packages", pkgs).apply();
        }

        PackageManager pm = getContext().getPackageManager();
        JSONArray lockedArr = new JSArray();
        // 未激活时 lockedApps 为空，不查 PackageManager。
        if (active) {
            // Each label comes from resolveAppLabel, so an app that is no longer installed is
            // listed under its package name instead of failing the call.
            for (String pkg : pkgs) {
                JSObject o = new JSObject();
                o.put("packageName", pkg);
                o.put("appName", resolveAppLabel(pm, pkg));
                lockedArr.put(o);
            }
        }

        JSObject res = new JSObject();
        // These two can disagree: the service may be enabled in system settings while its
        // heartbeat has gone stale, and the UI can tell the cases apart.
        res.put("accessibilityEnabled", accessibilityServiceEnabled());
        res.put("serviceAlive", serviceAlive());
        res.put("active", active);
        res.put("launchBlocked", p.getBoolean("lock_launch_blocked", false));
        res.put("lockedApps", lockedArr);
        call.resolve(res);
    }

    /**
     * 读取并清除一条待处理的嫉妒事件（被锁 App 被打开过）。
     * pending=false 表示没有新事件。
     */
    @PluginMethod
    public void consumeJealousyEvent(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
        String pkg = p.getString("jealousy_event_pkg", "");
        JSObject res = new JSObject();
        // The package key alone marks a pending event; the minutes and timestamp are not checked
        // and read as 0 if they were never written.
        if (pkg == null || pkg.isEmpty()) {
            res.put("pending", false);
            call.resolve(res);
            return;
        }
        res.put("pending", true);
        res.put("packageName", pkg);
        res.put("appName", resolveAppLabel(getContext().getPackageManager(), pkg));
        res.put("minutes", p.getLong("jealousy_event_minutes", 0L));
        res.put("at", p.getLong("jealousy_event_at", 0L));
        // All three keys are removed together after reading, so the next call reports
        // pending=false until a new event is recorded.
        p.edit()
                .remove("jealousy_event_pkg")
                .remove("jealousy_event_minutes")
                .remove("jealousy_event_at")
                .apply();
        call.resolve(res);
    }

    /** 读取并清除一次对话锁定期间的拉回事件。 */
    @PluginMethod
    public void consumeLockdownPullbackEvent(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
        String observer = p.getString("pullback_observer_profile_id", "");
        JSObject res = new JSObject();
        // The observer id is the marker for a pending pullback; the owner id may be empty and is
        // still returned as is.
        if (observer == null || observer.isEmpty()) {
            res.put("pending", false);
            call.resolve(res);
            return;
        }
        res.put("pending", true);
        res.put("ownerProfileId", p.getString("pullback_owner_profile_id", ""));
        res.put("observerProfileId", observer);
        res.put("at", p.getLong("pullback_at", 0L));
        // Removing the keys after reading makes this a one-shot event; lockConversation and
        // clearLock also clear these keys.
        p.edit()
                .remove("pullback_owner_profile_id")
                .remove("pullback_observer_profile_id")
                .remove("pullback_at")
                .apply();
        call.resolve(res);
    }

    @PluginMethod
    public void setJealousyConfig(PluginCall call) {
        // Comparing with Boolean.TRUE turns a null result into false instead of throwing on
        // unboxing.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        int minutes = call.getInt("minutes", 60);
        // Minutes are clamped to 1..480; for example 0 is stored as 1 and 600 as 480.
        if (minutes < 1) minutes = 1;
        if (minutes > 480) minutes = 480;
        // lines:嫉妒台词池；没传或为空时只改开关和分钟，不动已存的台词。
        java.util.HashSet<String> lines = new java.util.HashSet<>();
        try {
            // Entries are trimmed and blanks dropped, and the HashSet collapses duplicates, so
            // ["hi", " hi ", ""] saves one line. A parse failure is swallowed and leaves the set
            // empty.
            org.json.JSONArray la = call.getArray("lines", null);
            if (la != null) {
                for (int i = 0; i < la.length(); i++) {
                    String s = la.optString(i, "").trim();
                    if (!s.isEmpty()) lines.add(s);
                }
            }
        } catch (Exception ignored) {}
        SharedPreferences.Editor ed = getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("jealousy_enabled", enabled)
                .putInt("jealousy_minutes", minutes);
        // An empty set leaves the stored jealousy_lines untouched; the caller can tell from
        // linesSaved, which is 0 in that case.
        if (!lines.isEmpty()) ed.putStringSet("jealousy_lines", lines);
        ed.apply();
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("enabled", enabled);
        res.put("minutes", minutes);
        res.put("linesSaved", lines.size());
        call.resolve(res);
    }

    /** 睡觉时间表（以一天中的分钟数表示）和临时小睡截止时间。 */
    @PluginMethod
    public void setSleepConfig(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // Times are minutes since midnight, clamped to 0..1439; the defaults are 1380 and 480. The
        // start may be later than the end, as with the defaults.
        int startMin = call.getInt("startMin", 23 * 60);  // 默认 23:00
        int endMin = call.getInt("endMin", 8 * 60);       // 默认 08:00
        if (startMin < 0) startMin = 0;
        if (startMin > 1439) startMin = 1439;
        if (endMin < 0) endMin = 0;
        if (endMin > 1439) endMin = 1439;
        // The JS number arrives as a double and is truncated to a long. Unlike actorDormant it is
        // written on every call, so leaving napUntil out stores 0.
        long napUntil = (long) call.getDouble("napUntil", 0.0).doubleValue();
        SharedPreferences.Editor ed = getContext()
                .getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("sleep_enabled", enabled)
                .putInt("sleep_start_min", startMin)
                .putInt("sleep_end_min", endMin)
                .putLong("sleep_nap_until", napUntil);
        // 只有调用方传了 actorDormant 才写，否则保留已存的值。
        JSONObject p = call.getData();
        // has() separates a missing key from an explicit false, which getBoolean with a default
        // cannot do.
        if (p != null && p.has("actorDormant")) {
            boolean dormant = Boolean.TRUE.equals(call.getBoolean("actorDormant", false));
            ed.putBoolean("actor_dormant", dormant);
        }
        ed.apply();
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("enabled", enabled);
        res.put("napUntil", napUntil);
        call.resolve(res);
    }

    /** 设置当前前台角色的 profileId。 */
    @PluginMethod
    public void setForegroundCharacter(PluginCall call) {
        // The value is trimmed and stored even when empty; it is never removed.
        String profileId = call.getString("profileId", "").trim();
        getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE)
                .edit()
                .putString("foreground_profile_id", profileId)
                .apply();
        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    /** 查询对话临时锁定的状态、剩余秒数和原因。 */
    @PluginMethod
    public void getConversationLock(PluginCall call) {
        SharedPreferences p = getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
        // lockdown_until is epoch milliseconds; an unset value reads as 0, which is always in the
        // past, so active is false.
        long until = p.getLong("lockdown_until", 0L);
        long now = System.currentTimeMillis();
        JSObject res = new JSObject();
        res.put("active", until > now);
        res.put("until", until);
        // Integer division rounds down: 59,999 ms left reports 59 seconds, and the last partial
        // second reports 0 while active is still true.
        long remainingSec = (until > now) ? (until - now) / 1000L : 0L;
        res.put("remainingSeconds", remainingSec);
        res.put("reason", p.getString("lockdown_reason", ""));
        call.resolve(res);
    }

    /**
     * 对话临时锁定：锁定期间离开 skin 会被拉回来。minutes 取值范围 1~120。
     */
    @PluginMethod
    public void lockConversation(PluginCall call) {
        // The checks run in a fixed order (sleep or dormancy, then permission, then heartbeat), so
        // the caller gets the first reason that applies.
        if (SkinAppLockService.isDormantOrSleeping(getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE))) {
            call.reject("现在是睡觉或角色休眠，不会锁定对话。");
            return;
        }
        if (!accessibilityServiceEnabled()) {
            call.reject("无障碍权限还没开启，无法锁定对话");
            return;
        }
        if (!serviceAlive()) {
            call.reject("无障碍权限在系统里显示已开启，但锁定服务好像没有真正在运行（可能被系统后台管理杀掉了），去系统设置里把「Skin」的无障碍权限关掉再重新打开一次，通常就能恢复。");
            return;
        }
        // Minutes are clamped to 1..120; 30 minutes gives until = now + 1,800,000 ms.
        int minutes = call.getInt("minutes", 30);
        if (minutes < 1) minutes = 1;
        if (minutes > 120) minutes = 120;
        String reason = call.getString("reason", "");
        String ownerProfileId = call.getString("ownerProfileId", "").trim();
        long until = System.currentTimeMillis() + (long) minutes * 60L * 1000L;
        // A new lockdown overwrites any running one and does not touch locked_packages or the
        // active flag.
        getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE)
                .edit()
                .putLong("lockdown_until", until)
                .putString("lockdown_reason", reason == null ? "" : reason)
                .putString("lockdown_owner_profile_id", ownerProfileId)
                // 新锁定开始时清掉旧的拉回记录
                .remove("pullback_owner_profile_id")
                .remove("pullback_observer_profile_id")
                .remove("pullback_at")
                .remove("pullback_until")
                .apply();
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("until", until);
        res.put("minutes", minutes);
        res.put("message", "对话已锁定 " + minutes + " 分钟，期间离开 skin 会被拉回来；到时自动解锁。");
        call.resolve(res);
    }

    /** 解除对话临时锁定 / 跟踪残留。 */
    @PluginMethod
    public void unlockConversation(PluginCall call) {
        // Only conversation lockdown and pullback keys are removed; the locked app list stays in
        // force, unlike clearLock.
        getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE)
                .edit()
                .remove("lockdown_until")
                .remove("lockdown_reason")
                .remove("lockdown_owner_profile_id")
                .remove("pullback_owner_profile_id")
                .remove("pullback_observer_profile_id")
                .remove("pullback_at")
                .remove("pullback_until")
                .apply();
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("message", "对话锁定已解除。");
        call.resolve(res);
    }

    @PluginMethod
    public void isAccessibilityEnabled(PluginCall call) {
        JSObject res = new JSObject();
        res.put("enabled", accessibilityServiceEnabled());
        res.put("serviceAlive", serviceAlive());
        call.resolve(res);
    }

    @PluginMethod
    public void openAccessibilitySettings(PluginCall call) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
        Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the details screen at this app rather than at the settings list.
        i.setData(Uri.parse("package:" + getContext().getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    /**
     * 按桌面显示的名字（不区分大小写，先精确匹配、再包含匹配）找到要锁定的 App，把包名存进名单。
     * 传入空列表时解锁全部 App。
     */
    @PluginMethod
    public void lockApps(PluginCall call) {
        // A missing appNames gives null here and is handled the same as an empty list.
        JSArray names = call.getArray("appNames", null);
        List<String> inputted = new ArrayList<>();
        if (names != null) {
            try {
                for (int i = 0; i < names.length(); i++) {
                    String s = names.optString(i, "").trim();
                    if (!s.isEmpty()) inputted.add(s);
                }
            } catch (Exception e) {
                call.reject("appNames 参数格式不对");
                return;
            }
        }

        // Unlocking runs before the sleep, permission and heartbeat checks, so an empty list
        // always succeeds. clearLock also ends any conversation lockdown.
        if (inputted.isEmpty()) {
            clearLock();
            JSObject res = new JSObject();
            res.put("ok", true);
            res.put("locked", new JSArray());
            res.put("message", "已解锁全部 App。");
            call.resolve(res);
            return;
        }

        if (SkinAppLockService.isDormantOrSleeping(
                getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE))) {
            call.reject("现在是睡觉或角色休眠，不会锁应用。");
            return;
        }

        if (!accessibilityServiceEnabled()) {
            call.reject("无障碍权限还没开启，无法锁定 App");
            return;
        }
        if (!serviceAlive()) {
            call.reject("无障碍权限在系统里显示已开启，但锁定服务好像没有真正在运行（可能被系统后台管理杀掉了），去系统设置里把「Skin」的无障碍权限关掉再重新打开一次，通常就能恢复。如果反复出现，检查一下是否开启了该 App 的电池优化/自启动限制并关闭。");
            return;
        }

        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> launcherApps = queryLauncherApps(pm);
        String skipPackage = getContext().getPackageName();
        JSONArray lockedDetails = new JSArray();
        JSArray skipped = new JSArray();
        Set<String> packages = new HashSet<>();

        for (String name : inputted) {
            // Names such as screen-off or settings are skipped with a reason instead of being
            // matched against app labels.
            if (isSystemLockActionName(name)) {
                skipped.put(name + "（系统动作，不是可锁定的 App）");
                continue;
            }
            // Both sides are lowercased in the default locale, so the comparison ignores case the
            // same way for input and labels.
            String needle = name.toLowerCase(Locale.getDefault());
            ResolveInfo best = null;
            String bestLabel = null;
            // The exact pass covers the whole list before any substring match is tried. With
            // labels "Chat Pro" then "Chat", the input "chat" picks "Chat" even though "Chat Pro"
            // comes first.
            for (ResolveInfo ri : launcherApps) {
                String label = String.valueOf(ri.loadLabel(pm));
                // A label that matches but fails isLockableTarget does not end the search; the
                // loop moves on to later candidates.
                if (label.toLowerCase(Locale.getDefault()).equals(needle)
                        && isLockableTarget(ri, label, skipPackage)) {
                    best = ri;
                    bestLabel = label;
                    break;
                }
            }
            if (best == null) {
                // In the contains pass the first lockable label in query order wins, so a short
                // input can match an unintended app.
                for (ResolveInfo ri : launcherApps) {
                    String label = String.valueOf(ri.loadLabel(pm));
                    if (label.toLowerCase(Locale.getDefault()).contains(needle)
                            && isLockableTarget(ri, label, skipPackage)) {
                        best = ri;
                        bestLabel = label;
                        break;
                    }
                }
            }
            if (best == null) {
                skipped.put(name + "（没找到这个 App）");
                continue;
            }
            String pkg = best.activityInfo.packageName;
            // Two names resolving to one package add one entry to the set but two to
            // lockedDetails, so the count in the message can be lower than the number of details.
            packages.add(pkg);
            JSObject o = new JSObject();
            o.put("appName", bestLabel);
            o.put("packageName", pkg);
            lockedDetails.put(o);
        }

        // When every name was skipped, the reasons are joined with 、 into the rejection and
        // nothing stored changes.
        if (packages.isEmpty()) {
            String reason = TextUtils.join("、", jsArrayToStrings(skipped));
            call.reject("没有能锁定的 App（" + reason + "）");
            return;
        }

        // The new set replaces the stored one rather than adding to it, so apps locked by an
        // earlier call and not named again are unlocked.
        getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE)
                .edit()
                .putStringSet("locked_packages", packages)
                .putBoolean("active", true)
                .apply();

        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("locked", lockedDetails);
        res.put("skipped", skipped);
        res.put("message", "已锁定 " + packages.size() + " 个 App。");
        call.resolve(res);
    }

    @PluginMethod
    public void unlockApps(PluginCall call) {
        // No permission or heartbeat check gates unlocking; serviceAlive only chooses the message.
        clearLock();
        boolean alive = serviceAlive();
        JSObject res = new JSObject();
        res.put("ok", true);
        res.put("serviceAlive", alive);
        // 服务没有心跳时，提示用户重新打开无障碍权限。
        res.put("message", alive
                ? "已解锁全部 App。"
                : "解锁指令已经发出，但锁定服务目前没有心跳响应（可能被系统后台管理冻结了），如果打开 App 时发现还是被拦一下，去系统设置里把无障碍权限关掉再重新打开一次就行。");
        call.resolve(res);
    }

    /**
     * A missing or non-positive heartbeat counts as dead. Otherwise the beat must be at most
     * 20,000 ms old: 15 s ago is alive, 25 s ago is not. A timestamp in the future gives a
     * negative gap and counts as alive.
     */
    private boolean serviceAlive() {
        SharedPreferences p = getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
        long lastBeat = p.getLong("heartbeat_at", 0L);
        if (lastBeat <= 0) return false;
        return System.currentTimeMillis() - lastBeat <= HEARTBEAT_FRESH_WINDOW_MS;
    }

    private void clearLock() {
        // The package set is written as empty rather than removed, and all lockdown and pullback
        // keys are cleared too.
        getContext().getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("active", false)
                .putStringSet("locked_packages", new HashSet<String>())
                .remove("lockdown_until")
                .remove("lockdown_reason")
                .remove("lockdown_owner_profile_id")
                .remove("pullback_owner_profile_id")
                .remove("pullback_observer_profile_id")
                .remove("pullback_at")
                .remove("pullback_until")
                .apply();
    }

    private boolean accessibilityServiceEnabled() {
        Context context = getContext();
        int accessibilityEnabled = Settings.Secure.getInt(
                context.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED,
                0
        );
        // The global accessibility switch must be exactly 1 before the per-service list is
        // consulted.
        if (accessibilityEnabled != 1) return false;
        String enabledServices = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        );
        if (TextUtils.isEmpty(enabledServices)) return false;

        String packageName = context.getPackageName();
        String className = SkinAppLockService.class.getName();
        // The secure setting is a colon-separated list of flattened component names; entries that
        // fail to parse are skipped. Package and class are compared without regard to case.
        for (String id : enabledServices.split(":")) {
            ComponentName component = ComponentName.unflattenFromString(id);
            if (component == null) continue;
            if (!packageName.equalsIgnoreCase(component.getPackageName())) continue;
            String serviceClass = component.getClassName();
            // A relative class name such as ".X" is expanded with this app's package before
            // comparing.
            if (serviceClass != null && serviceClass.startsWith(".")) {
                serviceClass = packageName + serviceClass;
            }
            if (className.equalsIgnoreCase(serviceClass)) return true;
        }
        return false;
    }

    private List<ResolveInfo> queryLauncherApps(PackageManager pm) {
        // Only activities that answer MAIN with the LAUNCHER category are candidates, so apps
        // without a launcher icon can never be matched by name.
        Intent main = new Intent(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(main, 0);
    }

    /**
     * 锁屏、关机、设置等系统动作的名字，不能当成 App 锁定。
     */
    private boolean isSystemLockActionName(String appName) {
        // Whitespace, underscores and hyphens are removed and the text is lowercased in the root
        // locale, so "Screen Off" and "lock-screen" become "screenoff" and "lockscreen". Null
        // becomes an empty string, which matches nothing.
        String compact = String.valueOf(appName == null ? "" : appName)
                .replaceAll("[\\s_-]", "")
                .toLowerCase(Locale.ROOT);
        return compact.equals("熄屏")
                || compact.equals("锁屏")
                || compact.equals("锁定屏幕")
                || compact.equals("屏幕锁定")
                || compact.equals("关闭屏幕")
                || compact.equals("关屏")
                || compact.equals("屏幕关闭")
                || compact.equals("关机")
                || compact.equals("重启")
                || compact.equals("系统界面")
                || compact.equals("通知栏")
                || compact.equals("紧急呼叫")
                || compact.equals("桌面")
                || compact.equals("主屏")
                || compact.equals("设置")
                || compact.equals("系统设置")
                || compact.equals("screenoff")
                || compact.equals("screenlock")
                || compact.equals("lockscreen")
                || compact.equals("shutdown")
                || compact.equals("reboot")
                || compact.equals("systemui");
    }

    /**
     * This excludes this app itself, any package starting with com.android.settings,
     * com.android.systemui, and labels that read as system action names. An entry without activity
     * info is also rejected.
     */
    private boolean isLockableTarget(ResolveInfo ri, String label, String skipPackage) {
        if (ri == null || ri.activityInfo == null) return false;
        String pkg = ri.activityInfo.packageName != null ? ri.activityInfo.packageName : "";
        if (pkg.equals(skipPackage)) return false;
        if (pkg.startsWith("com.android.settings") || pkg.equals("com.android.systemui")) return false;
        if (isSystemLockActionName(label)) return false;
        return true;
    }

    private String resolveAppLabel(PackageManager pm, String pkg) {
        try {
            // Any failure, such as a package that is not installed, falls back to returning the
            // package name itself.
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return String.valueOf(pm.getApplicationLabel(ai));
        } catch (Exception ignored) {
            return pkg;
        }
    }

    private List<String> jsArrayToStrings(JSArray arr) {
        List<String> out = new ArrayList<>();
        try {
            // Entries that are not strings become empty strings, and an exception keeps whatever
            // was collected before it.
            for (int i = 0; i < arr.length(); i++) out.add(arr.optString(i, ""));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Heartbeat freshness limit in milliseconds, checked in serviceAlive.
     */
    private static final long HEARTBEAT_FRESH_WINDOW_MS = 20_000L;
}
