// Stand-in for a library scheduler (package renamed) that work is posted to.
package scheduling;

public interface WorkScheduler {
    void post(Runnable work);
}
