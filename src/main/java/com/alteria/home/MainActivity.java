package com.alteria.home;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.heartbeat.DispatchRunnable;

import com.getcapacitor.BridgeActivity;

/**
 * The launcher and Capacitor host: registers the app's plugins, installs the crash reporter, opens
 * the recovery screen after a recorded startup failure, and watches the web app's startup.
 */
public class MainActivity extends BridgeActivity {
    public volatile boolean startupCheckPending;
    public volatile boolean startupFailed;
    public volatile boolean destroyed;
    public long startupStartedAt;
    public final Handler handler = new Handler(Looper.getMainLooper());
    private DispatchRunnable startupCheck;
    /** The launch's characterId, kept for the recovery screen after the extra is removed. */
    private String launchCharacterId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installed once per process; the handler in place before is kept as the next one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(
                new CrashReporter(getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler()));
        }
        // Capacitor plugins are registered before the bridge is built.
        registerPlugin(SkinAppLauncherPlugin.class);
        registerPlugin(SkinAppLockPlugin.class);
        registerPlugin(SkinMediaPlugin.class);
        registerPlugin(SkinNotifyPlugin.class);
        registerPlugin(SkinProactivePlugin.class);
        registerPlugin(SkinPushPlugin.class);
        registerPlugin(SkinRenderPlugin.class);
        registerPlugin(SkinVoicePlugin.class);
        registerPlugin(SkinContinuousRuntimePlugin.class);
        super.onCreate(savedInstanceState);

        // A failure recorded by this version opens the recovery screen; after an update it is dropped.
        SharedPreferences diagnostics = SkinStartupHelper.getDiagnosticsPrefs(this);
        if (diagnostics.getBoolean("pending", false)) {
            if (diagnostics.getInt("failureVersion", -1) == currentVersionCode()) {
                openRecovery();
                return;
            }
            diagnostics.edit().putBoolean("pending", false).commit();
        }

        getBridge().addWebViewListener(new RendererGoneListener(this));
        startupStartedAt = SystemClock.elapsedRealtime();
        startupCheckPending = true;
        startupCheck = new DispatchRunnable(6, this);
        handler.postDelayed(startupCheck, 2000L);
        handleLaunchExtras(getIntent());
    }

    private int currentVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The startup probe's answer to "window.__skinBootDone === true"; any other value waits for the next poll. */
    public void onStartupProbeResult(String value) {
        if ("true".equals(value)) {
            startupCheckPending = false;
            handler.removeCallbacks(startupCheck);
        }
    }

    public void failStartup(String reason, Throwable error) {
        if (startupFailed || destroyed) {
            return;
        }
        startupFailed = true;
        startupCheckPending = false;
        handler.removeCallbacks(startupCheck);
        SkinStartupHelper.recordFailure(this, reason, error);
        openRecovery();
    }

    private void openRecovery() {
        Intent intent = new Intent(this, SkinStartupRecoveryActivity.class);
        String characterId = getIntent().hasExtra("characterId") ? getIntent().getStringExtra("characterId") : launchCharacterId;
        if (characterId != null) {
            intent.putExtra("characterId", characterId);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchExtras(intent);
    }

    /** Hands a tapped notification's character and a push tap to their pending stores, once. */
    private void handleLaunchExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("characterId")) {
            launchCharacterId = intent.getStringExtra("characterId");
        }
        // A blank characterId is ignored there.
        SkinNotifyPlugin.recordPendingNotificationTap(this, intent.getStringExtra("characterId"));
        // A push click without a kind was already stored by the push service.
        if (intent.getBooleanExtra(SkinPushPlugin.EXTRA_PUSH_TAP, false) && intent.hasExtra(SkinPushPlugin.EXTRA_KIND)) {
            SkinPushPlugin.recordPendingTap(this, intent.getStringExtra(SkinPushPlugin.EXTRA_KIND),
                intent.getStringExtra(SkinPushPlugin.EXTRA_CHARACTER_ID), intent.getStringExtra(SkinPushPlugin.EXTRA_PENDING_ID));
        }
        // recreate() keeps the intent, so handled extras are removed to avoid replaying them.
        intent.removeExtra("characterId");
        intent.removeExtra(SkinPushPlugin.EXTRA_PUSH_TAP);
        intent.removeExtra(SkinPushPlugin.EXTRA_KIND);
        intent.removeExtra(SkinPushPlugin.EXTRA_CHARACTER_ID);
        intent.removeExtra(SkinPushPlugin.EXTRA_PENDING_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        SkinNotifyPlugin.setWebForeground(true);
    }

    @Override
    public void onPause() {
        SkinNotifyPlugin.setWebForeground(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
