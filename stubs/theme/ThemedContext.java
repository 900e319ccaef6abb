// Stand-in for AndroidX AppCompat's ContextThemeWrapper.
package theme;

import android.view.ContextThemeWrapper;

public class ThemedContext extends ContextThemeWrapper {
}
