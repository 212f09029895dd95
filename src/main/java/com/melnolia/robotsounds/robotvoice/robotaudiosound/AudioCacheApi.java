package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.PendingIntent;

/**
 * The AudioCacheService methods that bound callers (the player screen) use.
 */
public interface AudioCacheApi {

    /**
     * Activates the cache stored under the given file name.
     */
    void selectCacheFile(String query);

    /**
     * Returns true if the current cache holds a stored file for the key.
     */
    boolean hasStoredFile(String key);

    /**
     * Returns the path of the key's file, or "" when it has none.
     */
    String getFilePath(String key);

    /**
     * Requests a download of the key into the cache, optionally sending onSuccessIntent when done.
     */
    boolean requestDownload(String key, boolean forceUpdate, boolean autoplay, PendingIntent onSuccessIntent);
}
