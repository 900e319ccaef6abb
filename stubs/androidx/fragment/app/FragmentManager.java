// Stand-in for AndroidX Fragment's FragmentManager: mBackStackChangeListeners lists its back-stack listeners.
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentManager {
    public final ArrayList mBackStackChangeListeners = new ArrayList();

    /** execPendingActions: this stand-in keeps no pending transactions, so nothing runs. */
    public boolean execPendingActions(boolean allowStateLoss) {
        return false;
    }
}
