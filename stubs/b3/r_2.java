// Stand-in for Play services' Task implementation (gms.tasks zzw, obfuscated as b3.r_2).
package b3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class r_2 extends i {
    private final Object lock = new Object();
    // Queue of completion listeners (failure and canceled entries).
    public final a1.e_2 b = new a1.e_2();
    // Canceled.
    public boolean d;
    private boolean complete;
    private Object result;
    private Exception exception;
    private final List<Object[]> successListeners = new ArrayList<>();

    public r_2() {
    }

    @Override
    public i a(Executor executor, g1.h_2 listener) {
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
    public Exception b() {
        synchronized (lock) {
            return exception;
        }
    }

    @Override
    public Object c() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new IllegalStateException("Task failed", exception);
            }
            return result;
        }
    }

    @Override
    public boolean d() {
        synchronized (lock) {
            return complete;
        }
    }

    @Override
    public boolean e() {
        synchronized (lock) {
            return complete && !d && exception == null;
        }
    }

    // Flushes the listener queue once the task is complete.
    public void n() {
        synchronized (lock) {
            if (!complete) {
                return;
            }
        }
        b.flush(this);
    }

    // setResult
    public void k(Object value) {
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
            notifySuccess((Executor) entry[0], (g1.h_2) entry[1]);
        }
        b.flush(this);
        return true;
    }

    private void notifySuccess(Executor executor, g1.h_2 listener) {
        if (e()) {
            Object value = result;
            executor.execute(() -> listener.onSuccess(value));
        }
    }
}
