// Stand-in for Play services' TaskCompletionSource as the Rpc timeout uses it: the first outcome wins.
package rpc;

public class ResultSource {
    public Exception error;
    private boolean done;

    /** True only if this call completed the result. */
    public synchronized boolean trySetError(Exception e) {
        if (done) {
            return false;
        }
        done = true;
        error = e;
        return true;
    }
}
