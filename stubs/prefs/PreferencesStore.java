// Stand-in for androidx.datastore's Preferences (its key/value map).
package prefs;

import java.util.Map;

public class PreferencesStore {
    public final Map map;

    public PreferencesStore(Map map) {
        this.map = map;
    }
}
