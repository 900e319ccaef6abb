// Stand-in for Firebase Messaging's SharedPreferencesQueue: items (ArrayDeque<String>, also the lock), preferences, key, separator.
package payload;

public class PushPayload {
    public Object items;
    public Object preferences;
    public Object key;
    public Object separator;
}
