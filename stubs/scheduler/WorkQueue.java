// Stand-in for OkHttp's TaskQueue, used only as a type.
package scheduler;

public class WorkQueue {
}
