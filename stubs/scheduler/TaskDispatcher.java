// Stand-in for OkHttp's TaskRunner (its members are private in okhttp 4.12.0): a queue of ready tasks and the executor that runs them.
package scheduler;

import java.util.ArrayDeque;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class TaskDispatcher {
    public static final Logger logger = Logger.getLogger(TaskDispatcher.class.getName());
    public final Backend backend = new Backend();
    public final ArrayDeque<ScheduledTask> ready = new ArrayDeque<>();

    /** The next task to run, or null when none is left; called under this dispatcher's lock. */
    public ScheduledTask nextTask() {
        return ready.poll();
    }

    public static void runTask(TaskDispatcher dispatcher, ScheduledTask task) {
        task.runOnce();
    }

    public static final class Backend {
        public final Object executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }
}
