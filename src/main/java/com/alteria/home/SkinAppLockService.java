package com.alteria.home;

import android.accessibilityservice.AccessibilityService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import androidx.activity.DeferredAction;

import app.heartbeat.DispatchRunnable;

import java.util.Calendar;
import java.util.HashSet;

/**
 * 无障碍服务：跟踪前台 App，拦截名单里的 App（弹出 SkinAppLockActivity 遮罩），对话锁定期间把用户拉回 Skin，
 * 并每 8 秒写心跳、做嫉妒检查（DispatchRunnable 8）。
 */
public class SkinAppLockService extends AccessibilityService {
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The foreign app in front and since when (wall clock ms); both reset when the user is in Skin. */
    public String lastForeignPackage;
    public long foregroundSince;
    /** Time of the last jealousy trigger, 0 before the first. */
    public long idleSince;
    /** The last package seen in front, whatever it is; the cover itself is not counted. */
    private String currentPackage;
    private final DispatchRunnable heartbeat = new DispatchRunnable(8, this);

    /** A pull-back within this many ms of the last one is not recorded again. */
    private static final long PULLBACK_DEBOUNCE_MS = 3000L;

    @Override // android.accessibilityservice.AccessibilityService
    protected void onServiceConnected() {
        super.onServiceConnected();
        refreshLockState();
        this.handler.removeCallbacks(this.heartbeat);
        this.handler.post(this.heartbeat);
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onInterrupt() {
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        this.handler.removeCallbacks(this.heartbeat);
        return super.onUnbind(intent);
    }

    @Override // android.app.Service
    public void onDestroy() {
        this.handler.removeCallbacks(this.heartbeat);
        super.onDestroy();
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) {
            return;
        }
        String pkg = event.getPackageName().toString();
        if (pkg.equals(getPackageName())) {
            // The cover is ours too, but it does not end the visit to the app beneath it.
            CharSequence cls = event.getClassName();
            if (cls != null && SkinAppLockActivity.class.getName().equals(cls.toString())) return;
            this.currentPackage = pkg;
            this.lastForeignPackage = null;
            this.foregroundSince = 0L;
            return;
        }
        this.currentPackage = pkg;
        if (isSystemPackage(pkg) || isExempt(pkg)) return;
        long now = System.currentTimeMillis();
        if (!pkg.equals(this.lastForeignPackage)) {
            this.lastForeignPackage = pkg;
            this.foregroundSince = now;
        }
        SharedPreferences p = getSharedPreferences("skin_app_lock", MODE_PRIVATE);
        if (isDormantOrSleeping(p)) return;
        if (isLocked(p, pkg)) {
            if (!pkg.equals(SkinAppLockActivity.pendingBlockedPackage)) launchCover(p, pkg);
            return;
        }
        dismissCover();
        if (isLockdownActive(p)) pullBack(p, now);
    }

    public void recordHeartbeat() {
        getSharedPreferences("skin_app_lock", MODE_PRIVATE).edit()
                .putLong("heartbeat_at", System.currentTimeMillis())
                .apply();
    }

    /** Applies a changed lock at once: covers the app in front if it is now locked, and dismisses a cover no longer needed. */
    public void refreshLockState() {
        SharedPreferences p = getSharedPreferences("skin_app_lock", MODE_PRIVATE);
        String pkg = this.currentPackage;
        if (pkg != null && !pkg.equals(getPackageName()) && isLocked(p, pkg)
                && !pkg.equals(SkinAppLockActivity.pendingBlockedPackage)) {
            launchCover(p, pkg);
        }
        SkinAppLockActivity cover = (SkinAppLockActivity) SkinAppLockActivity.activeInstance.get();
        if (cover != null && !isLocked(p, cover.blockedPackage)) dismissCover();
    }

    /** Our own app, the home launcher(s) and the current keyboard are never tracked or locked. */
    public boolean isExempt(String pkg) {
        if (pkg == null || pkg.equals(getPackageName())) return true;
        try {
            String ime = Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            ComponentName imeComponent = ime == null ? null : ComponentName.unflattenFromString(ime);
            if (imeComponent != null && pkg.equals(imeComponent.getPackageName())) return true;
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            for (ResolveInfo ri : getPackageManager().queryIntentActivities(home, 0)) {
                if (ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isLockdownActive(SharedPreferences p) {
        return p.getLong("lockdown_until", 0L) > System.currentTimeMillis();
    }

    public static boolean isSystemPackage(String pkg) {
        return pkg == null || pkg.isEmpty()
                || pkg.equals("android")
                || pkg.equals("com.android.systemui")
                || pkg.startsWith("com.android.settings")
                || pkg.endsWith(".permissioncontroller")
                || pkg.endsWith(".packageinstaller");
    }

    /**
     * True while the character is dormant, during a nap, or inside the sleep hours. The sleep
     * window is [start, end) in minutes of the local day and wraps past midnight when start > end
     * (the 23:00-08:00 default).
     */
    public static boolean isDormantOrSleeping(SharedPreferences p) {
        if (p.getBoolean("actor_dormant", false)) return true;
        if (System.currentTimeMillis() < p.getLong("sleep_nap_until", 0L)) return true;
        if (!p.getBoolean("sleep_enabled", false)) return false;
        Calendar c = Calendar.getInstance();
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int start = p.getInt("sleep_start_min", 1380);
        int end = p.getInt("sleep_end_min", 480);
        if (start <= end) return minute >= start && minute < end;
        return minute >= start || minute < end;
    }

    private boolean isLocked(SharedPreferences p, String pkg) {
        return pkg != null && !isDormantOrSleeping(p) && p.getBoolean("active", false)
                && p.getStringSet("locked_packages", new HashSet<String>()).contains(pkg);
    }

    private void launchCover(SharedPreferences p, String pkg) {
        long token = System.nanoTime();
        SkinAppLockActivity.lastVisitToken = token;
        // Set before the start: it stays true only if the system blocks the background start.
        p.edit().putBoolean("lock_launch_blocked", true).apply();
        Intent i = new Intent(this, SkinAppLockActivity.class)
                .putExtra("blocked_package", pkg)
                .putExtra("skin_visit", token)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    private void dismissCover() {
        SkinAppLockActivity cover = (SkinAppLockActivity) SkinAppLockActivity.activeInstance.get();
        if (cover != null && !cover.isFinishing()) this.handler.post(new DeferredAction(10, cover));
    }

    /** 对话锁定期间离开 Skin：拉回 MainActivity，并记下拉回事件给 consumeLockdownPullbackEvent。 */
    private void pullBack(SharedPreferences p, long now) {
        if (now >= p.getLong("pullback_until", 0L)) {
            String owner = p.getString("lockdown_owner_profile_id", "");
            String observer = p.getString("foreground_profile_id", "");
            if (observer == null || observer.trim().isEmpty()) observer = owner;
            p.edit()
                    .putString("pullback_owner_profile_id", owner)
                    .putString("pullback_observer_profile_id", observer)
                    .putLong("pullback_at", now)
                    .putLong("pullback_until", now + PULLBACK_DEBOUNCE_MS)
                    .apply();
        }
        Intent i = new Intent(this, MainActivity.class);
        // New task, clear top and single top, as SkinAppLockActivity.returnToSkin does.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }
}
