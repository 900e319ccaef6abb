// Stand-in for Play services' OnFailure/OnCanceled completion entries.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

public final class CompletionListenerEntry {
    private final Executor executor;
    private final OnFailureListener failureListener;
    private final OnCanceledListener canceledListener;

    public CompletionListenerEntry(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.failureListener = listener;
        this.canceledListener = null;
    }

    public CompletionListenerEntry(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.failureListener = null;
        this.canceledListener = listener;
    }

    public void onComplete(Task task) {
        boolean canceled = task instanceof TaskImpl && ((TaskImpl) task).canceled;
        if (canceled && canceledListener != null) {
            executor.execute(canceledListener::onCanceled);
        } else if (!canceled && !task.isSuccessful() && failureListener != null) {
            Exception error = task.getException();
            executor.execute(() -> failureListener.onFailure(error));
        }
    }
}
