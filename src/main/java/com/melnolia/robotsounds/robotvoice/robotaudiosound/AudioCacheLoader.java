/*
 * Runs each request on the IntentService worker thread, one at a time. It reads the named cache
 * file with AudioCacheMap.read and, only on success, registers the map with AudioCacheService
 * under that same name. It then sends one local broadcast (LOADED, FILE_NOT_FOUND or ERROR) that
 * echoes the file name and the merge-and-delete flag, so the receiver can match the result to its
 * request.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into an AudioCacheMap, registers it with AudioCacheService and broadcasts
 * the outcome with the file name and MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * These extra names serve both the incoming request and the outgoing result broadcast.
     */
    static final String EXTRA_FILENAME = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.MERGE_AND_DELETE";

    static final String ACTION_LOADED = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.LOADED";
    static final String ACTION_FILE_NOT_FOUND = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String ACTION_ERROR = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false when absent; the flag is never acted on here, only passed back.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String action;
        try {
            // The catch order matters: FileNotFoundException is an IOException, so it has to be
            // caught first to get its own action.
            AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
            action = ACTION_LOADED;
        } catch (FileNotFoundException e) {
            action = ACTION_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = ACTION_ERROR;
        }

        Intent result = new Intent(action);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT for this broadcast to match it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // LocalBroadcastManager delivers only within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
