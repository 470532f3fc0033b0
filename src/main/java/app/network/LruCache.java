/*
 * Access-ordered LinkedHashMap that evicts its least recently used entry whenever size exceeds the
 * constructor's limit.
 */
package app.network;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache extends LinkedHashMap {

    private final int maxSize;
    public LruCache(int size) {
        super(size + 1, .75F, true);
        this.maxSize = size;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry entry) {
        return this.size()>this.maxSize;
    }
}
