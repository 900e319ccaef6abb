// Stand-in for AndroidX concurrent-futures' Completer: value holds the future (or a synchronous result).
package completion;

import concurrent.PendingFuture;

import futures.FutureState;

public class ResultHolder {
    public Object value;

    /** Completes the future exceptionally; false if it was already completed. */
    public boolean setException(Throwable error) {
        PendingFuture future = (PendingFuture) value;
        if (future != null && FutureState.ATOMIC.casValue(future, null, new FutureState.Failure(error))) {
            FutureState.complete(future);
            return true;
        }
        return false;
    }
}
