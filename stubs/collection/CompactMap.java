// Stand-in for AndroidX collection's SimpleArrayMap.
package collection;

import java.util.HashMap;

public class CompactMap extends HashMap {
    public CompactMap(int capacity) {
        super(capacity);
    }
}
