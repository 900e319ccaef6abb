// Stand-in for AndroidX Lifecycle's LifecycleRegistry: handleLifecycleEvent() records the event as the current one.
package androidx.lifecycle;

public class LifecycleRegistry {
    public Lifecycle.Event current;

    public void handleLifecycleEvent(Lifecycle.Event event) {
        current = event;
    }
}
