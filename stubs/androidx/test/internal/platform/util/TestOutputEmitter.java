// Stand-in for androidx.test:monitor (AndroidX Test, an AAR not served by Maven Central), which Robolectric drives at test time.
package androidx.test.internal.platform.util;

public final class TestOutputEmitter {
    private TestOutputEmitter() {}

    public static void dumpThreadStates(String outputFileName) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.err.println(e.getKey() + " " + java.util.Arrays.toString(e.getValue()));
        }
    }
}
