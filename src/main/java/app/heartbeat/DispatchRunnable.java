/*
 * Runs one small deferred action on a target object, chosen by an integer kind, so a single
 * Runnable class can be posted to handlers, views and executors for unrelated jobs. Kinds 6, 7 and
 * 8 reschedule this same instance on the target's handler until a stop condition is met, and kind
 * 17 re-posts itself to the view's animation frame. The default branch drains a task dispatcher in
 * a loop. Apart from the kind and target fixed at construction, the runnable keeps no state of its
 * own: every branch reads and writes fields of its target, so reposting this instance continues
 * the same job.
 */
package app.heartbeat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import api.ApiClient;

import com.getcapacitor.Bridge;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.alteria.home.MainActivity;
import com.alteria.home.SkinAppLockActivity;
import com.alteria.home.SkinAppLockService;
import com.alteria.home.SkinNotifyPlugin;

import connection.ClientConnection;
import connection.ConnectionOwner;

import holders.Holder;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

import logging.TaskLog;

import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.engine.SystemWebViewEngine;

import pending.PendingCall;

import rpc.CompletionListener;
import rpc.ListenerEntry;

import scheduler.ScheduledTask;
import scheduler.TaskDispatcher;
import scheduler.WorkQueue;

import scroll.AutoScroller;
import scroll.ScrollRamp;

import state.StateOwner;

import widgets.MenuPresenter;
import widgets.PopupListView;

/**
 * Runnable that performs one of several actions on {@code target}, chosen by {@code kind}.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(). Any value not matched by a case, including negative ones, falls
     * to the dispatcher loop, so the target must then be a TaskDispatcher.
     */
    public final int kind;
    /**
     * Cast to a different type in each branch. A target that does not match the kind fails with
     * ClassCastException when run() executes, not at construction.
     */
    public final Object target;

    /**
     * No check ties kind to target here, so callers must pair them correctly.
     */
    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // The held check and the forced release happen under the wake lock's own monitor,
                // so another thread cannot change its count between the check and the release.
                TimedWakeLock wakeLock = (TimedWakeLock) this.target;
                synchronized (wakeLock.lock) {
                    if (wakeLock.isHeld()) {
                        Log.e("WakeLock", String.valueOf(wakeLock.tag) + " ** IS FORCE-RELEASED ON TIMEOUT **");
                        wakeLock.releaseAll();
                        // If the lock still reports held after releaseAll, the count is set to 1
                        // before one more releaseOnce call.
                        if (wakeLock.isHeld()) {
                            wakeLock.count = 1;
                            wakeLock.releaseOnce();
                        }
                    }
                }
                return;
            case 1:
                DialogFragment dismissTarget = (DialogFragment) this.target;
                // Calls the dismiss listener directly with the fragment's dialog. This needs a
                // non-null listener; a null one throws NullPointerException.
                dismissTarget.mOnDismissListener.onDismiss(dismissTarget.mDialog);
                return;
            case 2:
                Fragment fragment = (Fragment) this.target;
                if (fragment.mView != null) {
                    fragment.requireView().getClass();
                }
                return;
            case 3:
                FragmentManager manager = (FragmentManager) this.target;
                // Passes true into the fragment manager's pending-action run.
                manager.execPendingActions(true);
                return;
            case 4:
                // onComplete runs while holding the entry's lock, so it is serialized with any
                // other code that synchronizes on the same lock.
                synchronized (((ListenerEntry) this.target).lock) {
                    ((CompletionListener) ((ListenerEntry) this.target).listener).onComplete();
                }
                return;
            case 5:
                NativeToJsMessageQueue.OnlineEventsBridgeMode bridgeMode = (NativeToJsMessageQueue.OnlineEventsBridgeMode) this.target;
                // The online flag and the skip-next-flush flag are both set before the network
                // state is set to available on the engine's WebView.
                bridgeMode.online = false;
                bridgeMode.ignoreNextFlush = true;
                WebView engineWebView = ((SystemWebViewEngine) ((Holder) bridgeMode.delegate).value).webView;
                // With no WebView yet, only the two flags change.
                if (engineWebView != null) {
                    engineWebView.setNetworkAvailable(true);
                    return;
                }
                return;
            case 6:
                MainActivity mainActivity = (MainActivity) this.target;
                // Polling stops for good once the check is no longer pending, has failed, or the
                // activity is destroyed; nothing is reposted on these paths.
                if (!mainActivity.startupCheckPending || mainActivity.startupFailed || mainActivity.destroyed) {
                    return;
                }
                Bridge bridge = mainActivity.getBridge();
                WebView webView = bridge == null ? null : bridge.getWebView();
                // A null bridge or WebView also ends polling without reposting.
                if (webView != null) {
                    // elapsedRealtime keeps counting through deep sleep, so the 60000 ms (60 s)
                    // limit is measured in real elapsed time from startupStartedAt. For example,
                    // with a start at 10000 and now at 70500 the difference is 60500, and startup
                    // fails with the timeout reason.
                    if (SystemClock.elapsedRealtime() - mainActivity.startupStartedAt >= 60000) {
                        mainActivity.failStartup("web_app_startup_timeout", null);
                    } else {
                        try {
                            // The probe runs asynchronously; its result is handled only in
                            // onStartupProbeResult, and the next poll is scheduled without waiting
                            // for it.
                            webView.evaluateJavascript("window.__skinBootDone === true", value -> mainActivity.onStartupProbeResult(value));
                        } catch (RuntimeException e) {
                            // A failure to evaluate ends polling here, before the repost below.
                            mainActivity.failStartup("web_app_startup_unavailable", e);
                            return;
                        }
                        // Polls again every 2000 ms, so up to about 30 probes fit in the 60 s
                        // window.
                        mainActivity.handler.postDelayed(this, 2000L);
                    }
                }
                return;
            case 7:
                SkinAppLockActivity skinAppLockActivity = (SkinAppLockActivity) this.target;
                // Checks every 400 ms until access is allowed, then leaves through goHome without
                // reposting.
                if (skinAppLockActivity.isAccessAllowed()) {
                    skinAppLockActivity.goHome();
                    return;
                } else {
                    skinAppLockActivity.handler.postDelayed(this, 400L);
                    return;
                }
            case 8:
                SkinAppLockService skinAppLockService = (SkinAppLockService) this.target;
                // Heartbeat of the lock service, repeated every 8000 ms by the post at the end of
                // this branch on every path, including the early break.
                skinAppLockService.recordHeartbeat();
                SharedPreferences sharedPreferences = skinAppLockService.getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
                long lockdownUntil = sharedPreferences.getLong("lockdown_until", 0L);
                // A stored value of 0 means no lockdown. An expired lockdown has its four related
                // keys removed together, so no partial lockdown state is left behind.
                if (lockdownUntil > 0 && lockdownUntil <= System.currentTimeMillis()) {
                    sharedPreferences.edit().remove("lockdown_until").remove("lockdown_reason").remove("lockdown_owner_profile_id").remove("pullback_until").apply();
                    Log.d("SkinAppLock", "Lockdown expired, cleared");
                }
                // A labeled block lets the screen-off case jump past the rest of the check while
                // still reaching the repost.
                jealousyCheck:
                {
                    // While the web app is in the foreground, tracking of the other app is reset,
                    // so its usage time starts again from zero later.
                    if (SkinNotifyPlugin.isWebForeground()) {
                        skinAppLockService.lastForeignPackage = null;
                        skinAppLockService.foregroundSince = 0L;
                    } else {
                        SharedPreferences prefs = skinAppLockService.getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE);
                        // The time check runs only when the feature is enabled and no lockdown is
                        // active.
                        if (prefs.getBoolean("jealousy_enabled", false) && !SkinAppLockService.isLockdownActive(prefs)) {
                            String packageName = skinAppLockService.lastForeignPackage;
                            if (packageName != null && !SkinAppLockService.isSystemPackage(packageName) && !skinAppLockService.isExempt(packageName)) {
                                try {
                                    PowerManager powerManager = (PowerManager) skinAppLockService.getSystemService("power");
                                    // Screen off: reset tracking instead of counting the time
                                    if (powerManager != null && !powerManager.isInteractive()) {
                                        skinAppLockService.lastForeignPackage = null;
                                        skinAppLockService.foregroundSince = 0L;
                                        break jealousyCheck;
                                    }
                                } catch (Exception unused) {
                                }
                                long currentTimeMillis = System.currentTimeMillis();
                                // Requires at least 600000 ms (10 min) since idleSince. Because a
                                // trigger sets idleSince to now, two triggers are always at least
                                // 10 minutes apart, even with a 1-minute limit.
                                if (currentTimeMillis - skinAppLockService.idleSince >= 600000) {
                                    int minutes = prefs.getInt("jealousy_minutes", 60);
                                    // Stored values below 1 are raised to 1, so a limit of 0 or
                                    // less cannot trigger on every heartbeat.
                                    if (minutes < 1) {
                                        minutes = 1;
                                    }
                                    long elapsed = currentTimeMillis - skinAppLockService.foregroundSince;
                                    // minutes * 60000L is computed in long, so large stored minute
                                    // values cannot overflow int. For example, with 60 minutes the
                                    // limit is 3600000 ms, and an elapsed time of 3720000 ms
                                    // triggers with elapsedMinutes = 62.
                                    if (elapsed >= minutes * 60000L) {
                                        long elapsedMinutes = elapsed / 60000;
                                        Log.d("SkinAppLock", "Jealousy triggered by " + packageName + " after " + elapsedMinutes + "min");
                                        skinAppLockService.idleSince = currentTimeMillis;
                                        // Both timestamps restart here, so the app must again be
                                        // used for the full limit before it triggers again.
                                        skinAppLockService.foregroundSince = currentTimeMillis;
                                        // The set from getStringSet is copied before it is
                                        // changed, because the instance returned by
                                        // SharedPreferences must not be modified.
                                        HashSet lockedPackages = new HashSet(prefs.getStringSet("locked_packages", new HashSet()));
                                        lockedPackages.add(packageName);
                                        // The event fields, the updated locked set and active=true
                                        // are written in one apply, so they land together.
                                        prefs.edit().putString("jealousy_event_pkg", packageName).putLong("jealousy_event_minutes", elapsedMinutes).putLong("jealousy_event_at", currentTimeMillis).putStringSet("locked_packages", lockedPackages).putBoolean("active", true).apply();
                                        try {
                                            // Replaces the package name with the app's label for
                                            // display only; if the lookup fails, the package name
                                            // is shown instead.
                                            packageName = String.valueOf(skinAppLockService.getPackageManager().getApplicationLabel(skinAppLockService.getPackageManager().getApplicationInfo(packageName, 0)));
                                        } catch (Exception unused) {
                                        }
                                        try {
                                            NotificationManager notificationManager = (NotificationManager) skinAppLockService.getSystemService("notification");
                                            // Notification channels exist only from API 26 on.
                                            // Creating an existing channel again does not reset
                                            // its settings.
                                            if (Build.VERSION.SDK_INT >= 26) {
                                                notificationManager.createNotificationChannel(new NotificationChannel("skin_jealousy", "TA 吃醋提醒", NotificationManager.IMPORTANCE_DEFAULT));
                                            }
                                            Intent intent = new Intent(skinAppLockService, (Class<?>) MainActivity.class);
                                            // A service has no task of its own to start an
                                            // activity in.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            // Request code 1201 and notification id 1201 are
                                            // fixed, so a new event replaces the previous
                                            // notification.
                                            PendingIntent activity = PendingIntent.getActivity(skinAppLockService, 1201, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                                            String title = "TA 有点吃醋了";
                                            Set<String> stringSet = skinAppLockService.getSharedPreferences("skin_app_lock", Context.MODE_PRIVATE).getStringSet("jealousy_lines", null);
                                            // Without custom lines the default title is kept.
                                            if (stringSet != null && !stringSet.isEmpty()) {
                                                // Pick a random custom line
                                                int randomIndex = (int) (Math.random() * stringSet.size());
                                                Iterator<String> it = stringSet.iterator();
                                                int index = 0;
                                                while (it.hasNext()) {
                                                    String next = it.next();
                                                    int nextIndex = index + 1;
                                                    if (index == randomIndex) {
                                                        title = next;
                                                        break;
                                                    }
                                                    index = nextIndex;
                                                }
                                            }
                                            notificationManager.notify(1201, SkinNotifyPlugin.buildAvatarNotification(skinAppLockService, "skin_jealousy", title, "「" + packageName + "」被锁上了（你连续用了 " + elapsedMinutes + " 分钟），回来聊聊吧。", activity));
                                        } catch (Exception e) {
                                            Log.e("SkinAppLock", "postJealousyNotification failed: " + e.getMessage());
                                        }
                                        skinAppLockService.refreshLockState();
                                    }
                                }
                            }
                        }
                    }
                }
                // Reposting at the end of every path keeps the heartbeat going with no separate
                // timer.
                skinAppLockService.handler.postDelayed(this, 8000L);
                return;
            case 9:
                return;
            case 10:
                IOException timeout = new IOException("TIMEOUT");
                // trySetException returns false if the task has already completed, so a late
                // timeout neither overrides a real result nor logs.
                if (((TaskCompletionSource) this.target).trySetException(timeout)) {
                    Log.w("Rpc", "No response");
                }
                return;
            case 11:
                ((ClientConnection) this.target).handleCallback();
                return;
            case 12:
                ApiClient client = ((ClientConnection) ((Holder) this.target).value).client;
                // The message is the client's runtime class name followed by the sign-out text.
                client.disconnect(client.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 13:
                throw null;
            case 14:
                PopupListView listView = (PopupListView) this.target;
                // The pending hover runnable is cleared before the drawable state is refreshed.
                listView.hoverRunnable = null;
                listView.drawableStateChanged();
                return;
            case 15:
                SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) this.target;
                // The pending flag is cleared only after showSoftInput is called, so repeated
                // posts show the keyboard at most once per request.
                if (searchAutoComplete.softInputPending) {
                    ((InputMethodManager) searchAutoComplete.getContext().getSystemService("input_method")).showSoftInput(searchAutoComplete, 0);
                    searchAutoComplete.softInputPending = false;
                    return;
                }
                return;
            case 16:
                ActionMenuView menuView = ((Toolbar) this.target).menuView;
                // Either a missing menu view or a missing presenter makes this a no-op.
                if (menuView != null) {
                    MenuPresenter presenter = menuView.presenter;
                    if (presenter != null) {
                        presenter.showOverflowMenu();
                    }
                }
                return;
            case 17:
                AutoScroller autoScroller = (AutoScroller) this.target;
                ScrollRamp scroller = autoScroller.scroller;
                PopupListView targetView = autoScroller.targetView;
                if (autoScroller.animating) {
                    // On the first frame after a reset, the ramp restarts with stopTime -1 (not
                    // stopping) and stopValue 0.5.
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false;
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        scroller.startTime = currentAnimationTimeMillis;
                        scroller.stopTime = -1L;
                        scroller.lastDeltaTime = currentAnimationTimeMillis;
                        scroller.stopValue = 0.5f;
                    }
                    // Gives the sign of stopTime: above 0 means a stop time has been set.
                    int stopSign = (scroller.stopTime > 0L ? 1 : (scroller.stopTime == 0L ? 0 : -1));
                    // Continues while no stop time is set, or while now is within stopTime plus
                    // the ramp-down time, and the scroller still wants to animate; otherwise
                    // animating is cleared and no further frame is posted.
                    if ((stopSign <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scroller.stopTime + scroller.rampDownDuration) && autoScroller.shouldAnimate()) {
                        if (autoScroller.needsCancel) {
                            autoScroller.needsCancel = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // Cancel any touch gesture in progress on the target
                            MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, MotionEvent.ACTION_CANCEL, 0.0f, 0.0f, 0);
                            // The synthetic event is recycled right after use because it comes
                            // from the MotionEvent pool.
                            targetView.onTouchEvent(obtain);
                            obtain.recycle();
                        }
                        // A lastDeltaTime of 0 means the ramp was never started, so no delta can
                        // be measured.
                        if (scroller.lastDeltaTime == 0L) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                        float value = scroller.getValueAt(currentAnimationTimeMillis2);
                        long deltaTime = currentAnimationTimeMillis2 - scroller.lastDeltaTime;
                        scroller.lastDeltaTime = currentAnimationTimeMillis2;
                        // 4v − 4v² peaks at 1 when v = 0.5 and is 0 at v = 0 and at v = 1. For
                        // example, with v = 0.5, a 16 ms frame and a velocity of 0.5 px/ms, the
                        // list scrolls 1 * 16 * 0.5 = 8 px. The result is truncated to int.
                        autoScroller.listView.scrollListBy((int) (((((-4.0f) * value) * value) + (4.0f * value)) * ((float) deltaTime) * scroller.targetVelocity));
                        // Posting on the animation frame repeats this branch once per frame until
                        // the condition above fails.
                        targetView.postOnAnimation(this);
                        return;
                    }
                    autoScroller.animating = false;
                    return;
                }
                return;
            default:
                while (true) {
                    TaskDispatcher dispatcher = (TaskDispatcher) this.target;
                    ScheduledTask task;
                    synchronized (dispatcher) {
                        // Only taking the next task is done under the dispatcher's monitor; the
                        // task itself runs outside the lock.
                        task = dispatcher.nextTask();
                    }
                    // The loop, and this thread's part in it, ends once no task is ready.
                    if (task == null) {
                        return;
                    }
                    WorkQueue queue = task.queue;
                    TaskDispatcher runner = (TaskDispatcher) this.target;
                    // The FINE check is made once per task, so the start and end log lines agree
                    // even if the level changes during the run.
                    boolean loggable = TaskDispatcher.logger.isLoggable(Level.FINE);
                    long startNanos;
                    if (loggable) {
                        startNanos = System.nanoTime();
                        TaskLog.log(task, queue, "starting");
                    } else {
                        startNanos = -1L;
                    }
                    try {
                        TaskDispatcher.runTask(runner, task);
                    } catch (Throwable e) {
                        try {
                            // Hand the loop to a fresh thread before rethrowing
                            ((ThreadPoolExecutor) runner.backend.executor).execute(this);
                            throw e;
                        } finally {
                            if (loggable) {
                                TaskLog.log(task, queue, "failed a run in ".concat(TaskLog.formatDuration(System.nanoTime() - startNanos)));
                            }
                        }
                    }
                    if (loggable) {
                        TaskLog.log(task, queue, "finished run in ".concat(TaskLog.formatDuration(System.nanoTime() - startNanos)));
                    }
                }
        }
    }

    /**
     * Only the call is kept as the target; the owner parameter is not used.
     */
    public DispatchRunnable(ConnectionOwner owner, PendingCall call) {
        this.kind = 13;
        this.target = call;
    }

    /**
     * The int parameter is not used; the owner becomes the target of kind 9.
     */
    public DispatchRunnable(StateOwner owner, int unused) {
        this.kind = 9;
        this.target = owner;
    }
}
