// Stand-in for AndroidX concurrent-futures' completion helpers: the null sentinel, compare-and-set of the value, and completion.
package futures;

import concurrent.PendingFuture;

public final class FutureState {
    public static final Object NULL = new Object();
    public static final Atomic ATOMIC = new Atomic();

    /** The value of a future that completed with an exception. */
    public static final class Failure {
        public final Throwable cause;

        public Failure(Throwable cause) {
            this.cause = cause;
        }
    }

    public static final class Atomic {
        public boolean casValue(PendingFuture future, Object expect, Object update) {
            synchronized (future) {
                if (future.value != expect) {
                    return false;
                }
                future.value = update;
                return true;
            }
        }
    }

    /** Wakes every thread waiting on the future. */
    public static void complete(PendingFuture future) {
        synchronized (future) {
            future.notifyAll();
        }
    }
}
