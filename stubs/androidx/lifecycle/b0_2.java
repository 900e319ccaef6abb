// Stand-in for AndroidX Lifecycle's ProcessLifecycleOwner (R8-renamed): a started and b resumed counters, c pause sent, d stop sent, f registry.
package androidx.lifecycle;

public class b0_2 {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final t_2 f = new t_2();
}
