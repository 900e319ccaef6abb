// Stand-in for AndroidX AppCompat's AppCompatDelegateImpl: its context, key handling and the options panel.
package ui.window;

import android.content.Context;
import android.view.KeyEvent;

public class WindowDelegate {
    public Context context;
    // The open options panel, or null.
    private Object optionsPanel;

    public WindowDelegate(Context context) {
        this.context = context;
    }

    // Returns false: no panel of this stand-in consumes keys.
    public boolean handleKeyEvent(KeyEvent event) {
        return false;
    }

    public Object getPanel(int featureId) {
        return featureId == 0 ? optionsPanel : null;
    }

    public void closePanel(Object panel, boolean doCallback) {
        if (panel != null && panel == optionsPanel) {
            optionsPanel = null;
        }
    }
}
