// Stand-in for AndroidX AppCompat's AppCompatDelegateImpl: its context, key handling and the options panel.
package ui.window;

import android.content.Context;
import android.view.KeyEvent;

public class WindowDelegate {
    public Context context;

    public WindowDelegate(Context context) {
        this.context = context;
    }

    // Returns false: no panel of this stand-in consumes keys.
    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    // This stand-in never opens a panel, so there is none to get or close.
    public Object getPanel(int featureId) {
        return null;
    }

    public void closePanel(Object panel, boolean doCallback) {
    }
}
