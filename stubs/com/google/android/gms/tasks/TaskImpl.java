// Stand-in for Play services' Task implementation (gms.tasks zzw).
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskImpl extends Task {
    private final Object lock = new Object();
    // Queue of completion listeners (failure and canceled entries).
    public final ListenerQueue listenerQueue = new ListenerQueue();
    public boolean canceled;
    private boolean complete;
    private Object result;
    private Exception exception;
    private final List<Object[]> successListeners = new ArrayList<>();

    public TaskImpl() {
    }

    @Override
    public Task addOnSuccessListener(Executor executor, AwaitListener listener) {
        synchronized (lock) {
            if (!complete) {
                successListeners.add(new Object[]{executor, listener});
                return this;
            }
        }
        notifySuccess(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public Object getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            // A failed task throws IllegalStateException here, where Play services throws
            // RuntimeExecutionException, and a canceled task is not checked, where Play services
            // throws CancellationException.
            if (exception != null) {
                throw new IllegalStateException("Task failed", exception);
            }
            return result;
        }
    }

    @Override
    public boolean isComplete() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && !canceled && exception == null;
        }
    }

    // Flushes the listener queue once the task is complete.
    public void flushIfComplete() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        listenerQueue.flush(this);
    }

    public void setResult(Object value) {
        if (!finish(value, null)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    public void setException(Exception error) {
        if (!finish(null, error)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    boolean finish(Object value, Exception error) {
        List<Object[]> listeners;
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = error;
            listeners = new ArrayList<>(successListeners);
            successListeners.clear();
        }
        for (Object[] entry : listeners) {
            notifySuccess((Executor) entry[0], (AwaitListener) entry[1]);
        }
        listenerQueue.flush(this);
        return true;
    }

    private void notifySuccess(Executor executor, AwaitListener listener) {
        if (isSuccessful()) {
            Object value = result;
            executor.execute(() -> listener.onSuccess(value));
        }
    }
}
