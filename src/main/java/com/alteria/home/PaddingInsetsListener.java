package com.alteria.home;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

/**
 * Keeps the cover's side padding and pads top and bottom by the system-bar insets.
 */
public final class PaddingInsetsListener implements View.OnApplyWindowInsetsListener {
    public final int sidePadding;

    public PaddingInsetsListener(int sidePadding) {
        this.sidePadding = sidePadding;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        int top;
        int bottom;
        if (Build.VERSION.SDK_INT >= 30) {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
            top = bars.top;
            bottom = bars.bottom;
        } else {
            top = insets.getSystemWindowInsetTop();
            bottom = insets.getSystemWindowInsetBottom();
        }
        view.setPadding(this.sidePadding, top, this.sidePadding, bottom);
        return insets;
    }
}
