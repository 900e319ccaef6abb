// Stand-in for Play services' TaskCompletionSource under the name the Rpc timeout uses (b3.j_2): the first outcome wins.
package rpc;

public class ResultSource extends b3.j_2 {
    /** trySetException: true only if this call completed the task. */
    public boolean trySetError(Exception e) {
        return trySetException(e);
    }
}
