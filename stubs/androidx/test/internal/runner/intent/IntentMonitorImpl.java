// Stand-in for androidx.test:monitor (AndroidX Test, an AAR not served by Maven Central), which Robolectric drives at test time.
package androidx.test.internal.runner.intent;

import android.content.Intent;
import androidx.test.runner.intent.IntentMonitor;

public class IntentMonitorImpl implements IntentMonitor {
    public void signalIntent(Intent intent) {}
}
