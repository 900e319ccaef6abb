// Stand-in for AndroidX Activity's FullyDrawnReporter (R8-renamed): b is its lock, c whether full drawing was reported.
package androidx.activity;

public class u_2 {
    public final Object b = new Object();
    public boolean c;
}
