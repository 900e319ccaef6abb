// Stand-in for AndroidX Fragment's FragmentManager (R8-renamed): n lists its lifecycle listeners.
package androidx.fragment.app;

import java.util.ArrayList;

public class l0_2 {
    public final ArrayList n = new ArrayList();

    /** execPendingActions: this stand-in keeps no pending transactions, so nothing runs. */
    public boolean z(boolean allowStateLoss) {
        return false;
    }
}
