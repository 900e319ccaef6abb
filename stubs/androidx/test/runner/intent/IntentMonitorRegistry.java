// Stand-in for androidx.test:monitor (AndroidX Test, an AAR not served by Maven Central), which Robolectric drives at test time.
package androidx.test.runner.intent;

public final class IntentMonitorRegistry {
    private static volatile IntentMonitor monitor;

    public static void registerInstance(IntentMonitor m) {
        monitor = m;
    }
}
