// Stand-in for Firebase's ExecutorsRegistrar thread factory settings: thread priority and StrictMode policy.
package concurrent;

import android.os.StrictMode;

public class PriorityThreadConfig {
    public int priority;
    public StrictMode.ThreadPolicy threadPolicy;
}
