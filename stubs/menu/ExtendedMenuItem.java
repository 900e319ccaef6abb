// Stand-in for AndroidX's SupportMenuItem.
package menu;

import android.view.MenuItem;

public interface ExtendedMenuItem extends MenuItem {
}
