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
public final class FullyDrawnExecutor implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final HostActivity activity;
    public Runnable currentRunnable;
    /**
     * Deadline is 10000 ms after creation.
     */
    public final long endWatchTimeMillis = SystemClock.uptimeMillis() + 10000;
    public boolean onDrawScheduled = false;

    public FullyDrawnExecutor(HostActivity activity) {
        this.activity = activity;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        Intrinsics.checkNotNullParameter(runnable, "runnable");
        // Only the latest task is kept; an earlier one not yet run is replaced.
        this.currentRunnable = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        // Before drawing is tracked the task is posted to the next animation frame; otherwise a
        // redraw is forced, with invalidate only on the main thread and postInvalidate from any
        // other.
        if (!this.onDrawScheduled) {
            decorView.postOnAnimation(new DeferredAction(0, this));
        } else if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            decorView.invalidate();
        } else {
            decorView.postInvalidate();
        }
    }

    @Override // android.view.ViewTreeObserver.OnDrawListener
    public final void onDraw() {
        Runnable runnable = this.currentRunnable;
        if (runnable != null) {
            runnable.run();
            this.currentRunnable = null;
            FullyDrawnReporter reporter = (FullyDrawnReporter) this.activity.fullyDrawnReporter.getValue();
            boolean reported;
            synchronized (reporter.lock) {
                reported = reporter.reportedFullyDrawn;
            }
            if (reported) {
                this.onDrawScheduled = false;
                // Removal is posted rather than done here, because a draw listener cannot be
                // removed while onDraw is being dispatched.
                this.activity.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.endWatchTimeMillis) {
            this.onDrawScheduled = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
