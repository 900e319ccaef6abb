/*
 * Keeps a DispatchReceiver registered on the WindowDelegate's context for the actions of a filter
 * that subclasses supply. It also caches wrappers for ExtendedMenuItem instances. The two fields
 * are untyped slots whose contents depend on which constructor ran. mClosingMenu holds the Context
 * or the receiver, and mReceiver holds the WindowDelegate or the map of wrappers. register calls
 * unregister first, so an earlier registration is dropped before a new one is made.
 */
package ui.window;

import android.content.Context;
import android.content.IntentFilter;
import android.view.MenuItem;

import collection.CompactMap;
import common.DispatchReceiver;
import menu.ExtendedMenuItem;
import wrapper.MenuItemWrapper;

public abstract class ReceiverMenuHelper {
    public Object mClosingMenu;
    public Object mReceiver;

    public ReceiverMenuHelper(Context context) {
        mClosingMenu = context;
    }

    public void unregister() {
        DispatchReceiver receiver = (DispatchReceiver) mClosingMenu;
        if (receiver != null) {
            try {
                ((WindowDelegate) mReceiver).context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // The receiver was not registered.
            }
            // Cleared so that the next register builds a new DispatchReceiver.
            mClosingMenu = null;
        }
    }

    // Extended items get a cached wrapper; other items are returned unchanged.
    public MenuItem wrapMenuItem(MenuItem menuItem) {
        MenuItem created;
        if (!(menuItem instanceof ExtendedMenuItem)) {
            return menuItem;
        }
        ExtendedMenuItem supportItem = (ExtendedMenuItem) menuItem;
        // The map is created on the first wrap.
        if (((CompactMap) mReceiver) == null) {
            mReceiver = new CompactMap(0);
        }
        MenuItem wrapped = (MenuItem) ((CompactMap) mReceiver).get(supportItem);
        // Each item is wrapped once and stored, so later calls with the same item return the
        // cached wrapper.
        if (wrapped == null) {
            created = new MenuItemWrapper((Context) mClosingMenu, supportItem);
            ((CompactMap) mReceiver).put(supportItem, created);
            return created;
        }
        return wrapped;
    }

    // Re-registers the receiver for the filter's actions; nothing is registered for an empty filter.
    public void register() {
        unregister();
        IntentFilter intentFilter = createIntentFilter();
        // With no actions the method returns after unregistering, so no receiver stays registered.
        if (intentFilter.countActions() == 0) {
            return;
        }
        if (((DispatchReceiver) mClosingMenu) == null) {
            mClosingMenu = new DispatchReceiver(2, this);
        }
        ((WindowDelegate) mReceiver).context.registerReceiver((DispatchReceiver) mClosingMenu, intentFilter);
    }

    public ReceiverMenuHelper(WindowDelegate windowDelegate) {
        mReceiver = windowDelegate;
    }

    public abstract IntentFilter createIntentFilter();

    public abstract int getFlags();

    public abstract void onReceive();
}
