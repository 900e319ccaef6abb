// Stand-in for OkHttp's Task: a unit of work in a queue.
package scheduler;

public abstract class ScheduledTask {
    public WorkQueue queue;

    public abstract void runOnce();
}
