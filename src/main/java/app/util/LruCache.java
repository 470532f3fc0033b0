/*
 * Holds at most maxSize entries in access order, so each put that exceeds the limit drops the
 * least recently read or written entry.
 */
package app.util;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class LruCache extends LinkedHashMap {
    private final int maxSize;

    public LruCache(int maxSize) {
        super(maxSize + 1, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > maxSize;
    }
}
