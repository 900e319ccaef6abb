package com.alteria.home;

import androidx.activity.DeferredArgumentAction;

/**
 * The recovery screen's copy button: DeferredArgumentAction kind 6 puts the diagnostics report on
 * the clipboard and shows the toast.
 */
public final class SkinCrashCopyAction {
    private SkinCrashCopyAction() {
    }

    public static void copy(SkinStartupRecoveryActivity activity, String diagnostics) {
        new DeferredArgumentAction(6, activity, diagnostics).run();
    }
}
