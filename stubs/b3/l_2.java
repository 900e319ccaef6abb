// Stand-in for Play services' Tasks.call runnable (obfuscated as b3.l_2): completes the task with the callable's outcome.
package b3;

import java.util.concurrent.Callable;

public final class l_2 implements Runnable {
    private final r_2 task;
    private final Callable callable;

    public l_2(r_2 task, Callable callable, int kind, boolean flag) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            task.k(callable.call());
        } catch (Exception e) {
            task.setException(e);
        }
    }
}
