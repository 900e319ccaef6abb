// Stand-in for Play services' TaskCompletionSource (obfuscated as b3.j_2; callbacks.TaskCompletion and rpc.ResultSource extend it under their callers' names).
package b3;

public class j_2 {
    public final r_2 task = new r_2();

    public j_2() {
    }

    public boolean trySetResult(Object result) {
        return task.finish(result, null);
    }

    public boolean trySetException(Exception error) {
        return task.finish(null, error);
    }
}
