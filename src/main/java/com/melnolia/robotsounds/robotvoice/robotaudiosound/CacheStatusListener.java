package com.melnolia.robotsounds.robotvoice.robotaudiosound;

/**
 * Told when the status of a cache entry changes.
 */
public interface CacheStatusListener {

    /**
     * Gets the entry's key and the status it has just taken.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
