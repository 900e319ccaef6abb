// Stand-in for Play services' Tasks.call runnable: completes the task with the callable's outcome.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

public final class TaskCallRunnable implements Runnable {
    private final TaskImpl task;
    private final Callable callable;

    public TaskCallRunnable(TaskImpl task, Callable callable, int kind, boolean flag) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            task.setResult(callable.call());
        } catch (Exception e) {
            task.setException(e);
        }
    }
}
