// Stand-in for AndroidX Activity's FullyDrawnReporter: lock guards reportedFullyDrawn, whether full drawing was reported.
package androidx.activity;

public class FullyDrawnReporter {
    public final Object lock = new Object();
    public boolean reportedFullyDrawn;
}
