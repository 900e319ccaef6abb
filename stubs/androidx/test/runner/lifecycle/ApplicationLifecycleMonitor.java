// Stand-in for androidx.test:monitor (AndroidX Test, an AAR not served by Maven Central), which Robolectric drives at test time.
package androidx.test.runner.lifecycle;

public interface ApplicationLifecycleMonitor {}
