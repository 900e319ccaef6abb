package com.alteria.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Runs one recovery button action on the activity, chosen by actionId.
 */
public final class RecoveryActionRunnable implements Runnable {
    public final int actionId;
    public final SkinStartupRecoveryActivity activity;

    public RecoveryActionRunnable(SkinStartupRecoveryActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 retries with reduced effects, 1 retries without them, and any other id opens system
        // settings.
        switch (this.actionId) {
            case 0:
                this.activity.retryWithReducedEffects(true);
                return;
            case 1:
                this.activity.retryWithReducedEffects(false);
                return;
            default:
                this.activity.getClass();
                try {
                    this.activity.startActivity(new Intent("android.settings.SETTINGS"));
                    return;
                } catch (ActivityNotFoundException unused) {
                    Toast.makeText(this.activity, "\u8bf7\u624b\u52a8\u6253\u5f00\u624b\u673a\u8bbe\u7f6e", Toast.LENGTH_SHORT).show();
                    return;
                }
        }
    }
}
