package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

import ui.window.HostActivity;

/**
 * Runs one task on the next frame or draw, then removes itself as a draw listener once full
 * drawing is reported or the deadline passes.
 */
public final class o_2 implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final HostActivity d;
    public Runnable b;
    /**
     * Deadline is 10000 ms after creation.
     */
    public final long a = SystemClock.uptimeMillis() + 10000;
    public boolean c = false;

    public o_2(HostActivity activity) {
        this.d = activity;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        // Only the latest task is kept; an earlier one not yet run is replaced.
        this.b = runnable;
        View decorView = this.d.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        // Before drawing is tracked the task is posted to the next animation frame; otherwise a
        // redraw is forced, with invalidate only on the main thread and postInvalidate from any
        // other.
        if (!this.c) {
            decorView.postOnAnimation(new n_2(0, this));
        } else if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            decorView.invalidate();
        } else {
            decorView.postInvalidate();
        }
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.b;
        if (runnable != null) {
            runnable.run();
            this.b = null;
            u_2 reporter = (u_2) this.d.fullyDrawnReporter.getValue();
            boolean reported;
            synchronized (reporter.b) {
                reported = reporter.c;
            }
            if (reported) {
                this.c = false;
                // Removal is posted rather than done here, because a draw listener cannot be
                // removed while onDraw is being dispatched.
                this.d.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.a) {
            this.c = false;
            this.d.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.d.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
