// Stand-in for AndroidX's SerialExecutor: queued tasks are handed one at a time to the backing executor.
package ui.window;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialTaskExecutor {
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public final Executor executor;

    public SerialTaskExecutor(Executor executor) {
        this.executor = executor;
    }

    public synchronized void scheduleNext() {
        Runnable next = tasks.poll();
        if (next != null) {
            executor.execute(next);
        }
    }
}
