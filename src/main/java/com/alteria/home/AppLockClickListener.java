package com.alteria.home;

import android.view.View;

/**
 * Click handler of the lock cover's buttons: kind 0 returns to Skin, any other kind goes home.
 */
public final class AppLockClickListener implements View.OnClickListener {
    public final SkinAppLockActivity activity;
    public final int kind;

    public AppLockClickListener(SkinAppLockActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        if (this.kind == 0) {
            this.activity.returnToSkin();
        } else {
            this.activity.goHome();
        }
    }
}
