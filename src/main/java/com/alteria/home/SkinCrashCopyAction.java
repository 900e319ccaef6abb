package com.alteria.home;

import androidx.activity.k_2;

/**
 * The recovery screen's copy button: k_2 kind 6 puts the diagnostics report on the clipboard and
 * shows the toast.
 */
public final class SkinCrashCopyAction {
    private SkinCrashCopyAction() {
    }

    public static void copy(SkinStartupRecoveryActivity activity, String diagnostics) {
        new k_2(6, activity, diagnostics).run();
    }
}
