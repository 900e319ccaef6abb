// Stand-in for Play services' TaskCompletionSource (obfuscated as b3.j_2).
package b3;

public class j_2 {
    private final r_2 task = new r_2();

    public j_2() {
    }

    public boolean trySetResult(Object result) {
        return task.finish(result, null);
    }
}
