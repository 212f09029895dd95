package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * One entry of an AudioCacheMap. Its fields are changed only through the map.
 */
public class CacheItem {

    /**
     * Where an entry stands in its download cycle.
     */
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Fixed at construction, so an entry never changes key.
     */
    final String key;
    /**
     * Name of the entry's file in the cache directory; "" when it has none.
     */
    String fileName = "";
    boolean pinned;
    /**
     * A new entry starts READY, unpinned and without a file, the same as what empty() returns.
     */
    CacheStatus status = CacheStatus.READY;
    int itemCount;
    int state;

    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Returns an item with no key, no file and status READY.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
