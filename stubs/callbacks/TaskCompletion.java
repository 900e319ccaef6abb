// Stand-in for Play services' TaskCompletionSource under the name DeferredArgumentAction kind 20 uses (b3.j_2): complete() sets the result of its task.
package callbacks;

public class TaskCompletion extends b3.j_2 {
    public void complete(Object result) {
        task.k(result);
    }
}
