// Stand-in for AndroidX Lifecycle's Lifecycle; only its Event enum is used.
package androidx.lifecycle;

public abstract class Lifecycle {
    public enum Event {
        ON_PAUSE, ON_STOP
    }
}
