/*
 * Runs on the IntentService worker thread, promoted to the foreground through AudioCacheSaver's
 * notification helper under its own id. A SET_DOWNLOADED request finds the cache map for the named
 * file, records the key's file name from the given path, pins the entry, marks it DOWNLOADED and
 * writes the whole map back to that file. Requests with any other action are dropped without a
 * broadcast. The result broadcast copies every extra of the request, so a receiver gets back the
 * file name, key and path.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnolia.robotsounds.robotvoice.robotaudiosound.CacheItem.CacheStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one, and broadcasts SAVED
 * or ERROR with all extras of the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.KEY";
    static final String EXTRA_PATH = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.PATH";

    static final String ACTION_SAVED = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.SAVED";
    static final String ACTION_ERROR = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Differs from AudioCacheSaver's id of 1, so each service has its own foreground notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, before super queues the intent, including starts whose action is
        // later ignored.
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions fall through here and send nothing.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);

            String action = ACTION_ERROR;
            try {
                // The registered cache, else the file's, else a new one when there is no file yet.
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                if (cache == null) {
                    try {
                        cache = AudioCacheMap.read(this, filename);
                    } catch (FileNotFoundException e) {
                        // Only a missing file starts a new, empty map; any other read failure goes
                        // to the outer catch, so nothing is written and ERROR is sent.
                        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // Only the last path segment is kept, e.g. "/x/audio_cache/abc.mp3" gives
                // "abc.mp3"; getFilePath later rebuilds the full path from the cache directory. If
                // the key is new, obtain may evict older unpinned entries past the size limit and
                // delete their files, never this key.
                cache.setSavingName(key, new File(path).getName());
                // Pinning keeps trimToSize from evicting the entry and makes hasStoredFile true
                // for it.
                cache.setPinned(key, true);
                // A map that was just read or created has no statusListener, so only a registered
                // map notifies anyone.
                cache.setItemStatus(key, CacheStatus.DOWNLOADED);
                // Overwrites the whole file with the map's current entries.
                cache.write(this, filename);
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }

            Intent result = new Intent(action);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // putExtras(Intent) copies all the request's extras into the result.
            result.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }
}
