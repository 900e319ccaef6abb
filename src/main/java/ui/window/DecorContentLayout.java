package ui.window;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.appcompat.widget.ContentFrameLayout;

import resources.DrawableResources;
import theme.ThemedContext;

public final class DecorContentLayout extends ContentFrameLayout {
    public final WindowDelegate delegate;

    public DecorContentLayout(WindowDelegate windowDelegate, ThemedContext context) {
        super(context, null);
        delegate = windowDelegate;
    }

    @Override // android.view.ViewGroup
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // The delegate sees the key first, and the default dispatch runs only if the delegate did
        // not consume it.
        return delegate.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override // android.view.ViewGroup
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Coordinates are relative to this view, so a touch up to 5 px past an edge still counts
        // as inside.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            // A touch down outside the content closes the panel.
            if (x < -5 || y < -5 || x > getWidth() + 5 || y > getHeight() + 5) {
                this.delegate.closePanel(this.delegate.getPanel(Window.FEATURE_OPTIONS_PANEL), true);
                // Returning true consumes the gesture, so child views never see it.
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override // android.view.View
    public final void setBackgroundResource(int resid) {
        setBackgroundDrawable(DrawableResources.getDrawable(getContext(), resid));
    }
}
