// Stand-in for Play services' OnFailure/OnCanceled completion entries (obfuscated as b3.n_2).
package b3;

import java.util.concurrent.Executor;

public final class n_2 {
    private final Executor executor;
    private final e_2 failureListener;
    private final c_2 canceledListener;

    public n_2(Executor executor, e_2 listener) {
        this.executor = executor;
        this.failureListener = listener;
        this.canceledListener = null;
    }

    public n_2(Executor executor, c_2 listener) {
        this.executor = executor;
        this.failureListener = null;
        this.canceledListener = listener;
    }

    public void onComplete(i task) {
        boolean canceled = task instanceof r_2 && ((r_2) task).d;
        if (canceled && canceledListener != null) {
            executor.execute(canceledListener::onCanceled);
        } else if (!canceled && !task.e() && failureListener != null) {
            Exception error = task.b();
            executor.execute(() -> failureListener.onFailure(error));
        }
    }
}
