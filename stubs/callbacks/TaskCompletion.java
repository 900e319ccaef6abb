// Stand-in for Play services' TaskCompletionSource: complete() sets the result of its task.
package callbacks;

import b3.r_2;

public class TaskCompletion {
    public final r_2 task = new r_2();

    public void complete(Object result) {
        task.k(result);
    }
}
