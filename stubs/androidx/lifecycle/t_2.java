// Stand-in for AndroidX Lifecycle's LifecycleRegistry (R8-renamed): d() handles an event by recording it as the current one.
package androidx.lifecycle;

public class t_2 {
    public l_2 current;

    public void d(l_2 event) {
        current = event;
    }
}
