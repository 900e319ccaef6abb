// Stand-in for OkHttp's TaskLogger (private in okhttp 4.12.0): fine-level task log lines.
package logging;

import scheduler.ScheduledTask;
import scheduler.TaskDispatcher;
import scheduler.WorkQueue;

public final class TaskLog {
    public static void log(ScheduledTask task, WorkQueue queue, String message) {
        TaskDispatcher.logger.fine(queue + " " + message + ": " + task);
    }

    public static String formatDuration(long nanos) {
        return String.format("%6d ms", nanos / 1000000L);
    }
}
