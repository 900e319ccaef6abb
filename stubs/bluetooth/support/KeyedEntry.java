// Stand-in for the Bluetooth LE plugin's keyed callback entry (its key is matched by KeyMatchPredicate).
package bluetooth.support;

public class KeyedEntry {
    public String key;
}
