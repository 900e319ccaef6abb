// Stand-in for Firebase Messaging's SharedPreferencesQueue: items (also the lock), preferences, key, separator.
package com.google.firebase.messaging;

import android.content.SharedPreferences;

import java.util.ArrayDeque;

public class SharedPreferencesQueue {
    public ArrayDeque<String> items;
    public SharedPreferences preferences;
    public String key;
    public String separator;
}
