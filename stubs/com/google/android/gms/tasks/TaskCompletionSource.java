// Stand-in for Play services' TaskCompletionSource.
package com.google.android.gms.tasks;

public class TaskCompletionSource {
    public final TaskImpl task = new TaskImpl();

    public TaskCompletionSource() {
    }

    public void setResult(Object result) {
        task.setResult(result);
    }

    public boolean trySetResult(Object result) {
        return task.finish(result, null);
    }

    /** True only if this call completed the task. */
    public boolean trySetException(Exception error) {
        return task.finish(null, error);
    }
}
