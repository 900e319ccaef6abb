// Stand-in for AndroidX tracing's TraceCompat.beginSection.
package diagnostics;

import android.os.Trace;

public final class SectionTracer {
    public static void begin(String name) {
        Trace.beginSection(name);
    }
}
