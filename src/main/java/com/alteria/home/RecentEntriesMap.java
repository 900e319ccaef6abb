package com.alteria.home;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used MiniMax preview clips. Built with access order, it drops the
 * least recently used clip once more than MAX_ENTRIES are held.
 */
public final class RecentEntriesMap extends LinkedHashMap<String, byte[]> {
    // 16 × 0.75: the table never has to grow.
    private static final int MAX_ENTRIES = 12;

    public RecentEntriesMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
        return size() > MAX_ENTRIES;
    }
}
