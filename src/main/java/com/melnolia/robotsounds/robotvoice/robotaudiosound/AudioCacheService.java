/*
 * Runs a bound and started Android service that owns one active AudioCacheMap and a static
 * registry of cache maps keyed by cache filename. It drives helper services (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) by starting them with intents, then
 * listens for their local broadcasts. Receivers update item statuses and relay each outcome as an
 * AudioCache broadcast. Download requests mark items QUEUED, post a foreground notification and
 * record the key in an active set. When the last counted request ends, any unsaved changes are
 * saved and the foreground state is dropped. onCreate must run before any broadcast or receiver
 * path, because it creates the broadcast manager, the notification manager, the channel and the
 * four receivers.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheMap.CacheDeleteListener;
import com.melnolia.robotsounds.robotvoice.robotaudiosound.CacheItem.CacheStatus;
import com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDeleteTask.FileDeleteCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages cached audio files using AudioCacheMap.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Keys of downloads in flight. addActiveDownload creates the set lazily, and every removal
     * path sets it back to null once its last key is gone, so readers must check for null first,
     * as isQueued does.
     */
    private Set<String> activeDownloads;
    /**
     * One builder is shared by every download notification, so the title, icon and flags are set
     * once, and later progress updates only change the text and the bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate. Progress updates post through it under the same id that
     * startForeground uses, which replaces the foreground notification in place instead of adding
     * a second one.
     */
    private NotificationManager notificationManager;
    /**
     * Number of foreground requests still open. requestDownload raises it once for each download
     * that it starts for a key that is not already queued. Each terminal downloader or updater event for a queued key lowers it.
     * When it reaches zero, pending changes are saved and the foreground notification is removed.
     */
    private int foregroundCount;

    /**
     * When non-null, broadcastStatus calls it directly after sending the STATUS_CHANGE broadcast,
     * so an in-process listener gets the key and the enum value without parsing the intent.
     */
    private CacheStatusListener statusListener;

    /**
     * Each call raises foregroundCount by one and posts the notification under the fixed id
     * audio_download_notification. Calling startForeground again with the same id replaces the
     * shown notification. The matching decrements live in the downloader and updater receivers.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns the default cache size.
     *
     */
    static int getDefaultCacheSize() {

        // Passed as the size argument to every AudioCacheMap this service creates: the field
        // initializer, switchCache and onCreate.
        return 1024;
    }

    /**
     * Static, so it outlives any single service instance. It maps a cache filename to its map and
     * is created on first registration. Because it is a ConcurrentHashMap, it cannot hold null
     * values, which is why registerCache removes the key when the cache is null instead of storing
     * it.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Registers a cache with the provided key.
     *
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored entirely, so the registry never holds an entry under "".
        // Calls made while currentCacheKey is still empty therefore register nothing.
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                } else {
                    // Passing a null cache is the way to unregister a filename.
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Retrieves a cache by key.
     *
     */
    public static AudioCacheMap findCache(String key) {
        AudioCacheMap cache = null;

        // Returns null for an empty key, before anything has been registered, or when the filename
        // has no entry. switchCache treats null as a cue to create and load a new map.
        if (key != null && key.length() > 0 && cacheRegistry != null) {
            cache = cacheRegistry.get(key);
        }

        return cache;
    }

    /**
     * Marks that the file for the given key is missing (prevents repeated load attempts).
     *
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
            );
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {

                    // Stores notfound_<filename> = true in the private "AudioCacheService"
                    // preferences, the same file and key prefix that preloadCache reads. Once set,
                    // later preloads of that filename are skipped. apply() writes asynchronously
                    // and does not report failure.
                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Filename under which the active cache is registered and saved. It stays empty until
     * selectCacheFile switches to a named cache. While empty, saveIfModified saves nothing and
     * outgoing download intents carry an empty AUDIO_CACHE_FILENAME.
     */
    private String currentCacheKey = "";
    /**
     * When non-empty, the saver receiver starts a load for this filename after a save ends,
     * whether it was SAVED, CANCELLED or ERROR. It is cleared whenever a load for it starts or
     * completes.
     */
    private String pendingLoadKey = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save in progress, or empty. startCacheSaver drops a request for this same
     * filename, and the saver receiver reacts only to replies that carry it.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load in progress, or empty. startCacheLoader drops a repeat request for it,
     * and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR branches act only when the
     * reply names it.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map the service adopts. It turns a map-side deletion result into a DELETED
     * broadcast or into an ERROR broadcast that carries a localized message with the path.
     */
    private CacheDeleteListener deleteListener = new CacheDeleteListener() {

        @Override
        public void onDelete(String from, String path, boolean success) {
            if (success) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The field initializer runs before onCreate, so the map exists from construction. Its
     * statusListener is attached later, in onCreate, once statusDispatcher can broadcast.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Sends a start service intent to load a cache file asynchronously.
     *
     */
    final void startCacheLoader(String filename) {
        // Repeat calls for the filename already loading are ignored. For example, two calls with
        // "a" before the loader replies send only one intent.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {

            final Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME", filename);
            // Recorded before startService so that the loader's replies, which arrive later on the
            // main thread, can be matched against it.
            loadingFileName = filename;

            startService(loadIntent);

            // Starting the load satisfies any deferred request for the same filename, so the saver
            // receiver will not start it a second time.
            if (filename.equals(pendingLoadKey)) {
                pendingLoadKey = "";
            }
        }
    }

    /**
     * Broadcasts the current cache status for the specified key.
     *
     */
    final void broadcastStatus(String key, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so a receiver rebuilds it with CacheStatus.valueOf.
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.STATUS", status.name());
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILE", key);

        // broadcastManager is assigned in onCreate, so calling this before onCreate throws.
        broadcastManager.sendBroadcast(intent);

        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Broadcasts that a file has been downloaded.
     *
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI", fromUri);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH", toPath);

        // Listeners get the same FROM_URI and TO_PATH pair that the downloader reported.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a requested file is already in the cache.
     *
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by requestDownload instead of starting a transfer when the stored file still exists
        // on disk.
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI", fromUri);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a file has been deleted.
     *
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI", fromUri);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that a cache load or save operation was cancelled.
     *
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a generic cache error event.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty and no message is attached, so listeners cannot tell which file
        // failed. Loader, saver and downloader failures that have no message all end up here.
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts a cache error event with a message.
     *
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This two-argument form puts the text in ERROR_MESSAGE and the key in FILE. It is used by
        // the delete paths.
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the active cache to the one identified by the key.
     *
     */
    private void switchCache(String key, boolean reload) {
        // If no map is registered under the key, a fresh map is created, registered, made current,
        // and a load is started to fill it; the old current map's entries are not carried over. If
        // a map is registered, this service's listeners are re-attached to it so its events come
        // back through this instance, and it is then adopted.
        AudioCacheMap cache = findCache(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = statusDispatcher;
            registerCache(key, currentCache);
            startCacheLoader(key);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusDispatcher;
            // A merge happens only when reload is set and the target is a different object than
            // the current map, so a map is never merged into itself.
            if (reload && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }

        // Set on both paths. The loader replies asynchronously, so by the time LOADED arrives the
        // key already equals the filename and the loader receiver accepts the reply.
        currentCacheKey = key;
    }

    /**
     * Returns the filesystem path of the file for the given key.
     *
     */
    public final String getFilePath(String key) {
        // Returns "" once onDestroy has nulled currentCache, as do the sibling getters below with
        // their own defaults.
        return currentCache != null ? currentCache.getFilePath(key) : "";
    }

    /**
     * Returns the file name for the given key.
     *
     */
    public final String getFileName(String key) {
        return currentCache != null ? currentCache.getFileName(key) : "";
    }

    /**
     * Returns true if the cache contains the specified key.
     *
     */
    public final boolean hasEntry(String key) {
        return currentCache != null ? currentCache.hasEntry(key) : false;
    }

    /**
     * Returns true if the cache contains a stored file for the specified key.
     *
     */
    public final boolean hasStoredFile(String key) {
        return currentCache != null ? currentCache.hasStoredFile(key) : false;
    }

    /**
     * Returns the cache item for the given key.
     *
     */
    public final CacheItem getCacheItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers need not
        // null-check.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * Deletes a cached file and updates its status. Returns true if the operation was dispatched.
     *
     */
    public final boolean deleteCachedFile(final String key) {
        // Returns true once the key is non-empty, the device is online and the map says a file is
        // stored. It does so even when the path turns out empty or the file is already gone. It
        // returns false in every other case, including when offline.
        boolean result = false;

        if (
            currentCache != null &&
                key != null &&
                key.length() > 0 &&
                NetworkUtils.isOnline() &&
                currentCache.hasStoredFile(key)
            ) {
            final String path = currentCache.getFilePath(key);
            if (path != null && path.length() > 0) {
                File cachedFile = new File(path);
                if (cachedFile.exists()) {
                    // Deletion runs in a FileDeleteTask. On success the callback unpins the item,
                    // resets it to READY and broadcasts DELETED. On failure only an error
                    // broadcast is sent and the item's status stays unchanged.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                currentCache.setPinned(key, false);
                                currentCache.setItemStatus(key, CacheStatus.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });

                    deleteTask.execute(path);
                } else {
                    // The file is already missing, so the item is reset at once, without a task
                    // and without a DELETED broadcast.
                    currentCache.setPinned(key, false);
                    currentCache.setItemStatus(key, CacheStatus.READY);
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Cancels a pending or active download for the specified key.
     *
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheStatus status = currentCache.getItemStatus(key);
            // Only QUEUED or DOWNLOADING items can be cancelled. For other states nothing is sent.
            // The result arrives later as a FileDownloader CANCELLED broadcast, which performs the
            // status change and the count bookkeeping.
            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
                );
                cancelIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI", key);
                cancelIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the cache filename so the reply can be matched the same way as the
                // original download intent.
                cancelIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Downloads a file into the cache (without autoplay).
     *
     */
    public final boolean downloadFile(String key) {
        // Same as requestDownload with no forced refresh, no autoplay and no callback intent.
        return requestDownload(key, false, false, null);
    }

    /**
     * Requests a download and optionally triggers autoplay when finished.
     *
     */
    public final boolean requestDownload(String key, boolean forceUpdate, boolean autoplay, PendingIntent onSuccessIntent) {
        // Checks run in order: an already-queued key returns true and sends nothing. Without
        // forceUpdate, a stored file that still exists marks the item READY and broadcasts
        // ALREADY_IN_CACHE. Otherwise, if online, a download starts. The method returns false when
        // offline, when there is no map, or when the key is empty. Example: a key recorded as
        // stored but whose file was removed from disk falls through to a new download.
        boolean result = false;

        // Checked first so that a repeat request does not raise foregroundCount a second time for
        // the same key.
        if (isQueued(key)) {
            result = true;
        } else {
            if (currentCache != null && key != null && key.length() > 0) {
                // forceUpdate skips the stored-file shortcut, so a download starts even when a
                // copy exists on disk.
                if (!forceUpdate && currentCache.hasStoredFile(key)) {
                    String path = currentCache.getFilePath(key);
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        currentCache.setItemStatus(key, CacheStatus.READY);
                        broadcastAlreadyInCache(key, path);
                        result = true;
                    }
                }

                if (!result) {
                    if (NetworkUtils.isOnline()) {
                        // Marked QUEUED before the intent is sent, so cancelDownload can already
                        // act on the key.
                        currentCache.setItemStatus(key, CacheStatus.QUEUED);

                        final File directory = new File(currentCache.getDirectory());
                        // Creates the cache directory and any parents if they are missing. The
                        // boolean result is not checked.
                        directory.mkdirs();

                        final String tempFileName = currentCache.createSavingName(key);
                        // The map records the temporary saving name for this key, while the
                        // downloader is told the final path below.
                        currentCache.setSavingName(key, tempFileName);

                        final Intent serviceIntent = new Intent(
                            AudioCacheService.this,
                            FileDownloader.class
                        );

                        serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI", key);
                        serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH", currentCache.getFilePath(key));
                        serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.ACCEPT_HEADER", "audio/*");
                        serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY", autoplay);
                        // Tags the request with the cache filename current at request time. The
                        // receivers compare it with currentCacheKey to decide whether a reply
                        // belongs to the active cache or must go through AudioCacheUpdater.
                        serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                        serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TIMESTAMP", System.currentTimeMillis());
                        if (onSuccessIntent != null) {
                            serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY_INTENT", onSuccessIntent);
                        }
                        serviceIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.OVERWRITE", false);

                        ArrayList<String> excluded = new ArrayList<>();
                        excluded.add("text/html");
                        // Replies of type text/html are listed as unacceptable, so the downloader
                        // is told to reject, for example, an HTML error page served in place of
                        // audio.
                        serviceIntent.putStringArrayListExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.UNACCEPTABLE_MIME_TYPES", excluded);

                        // The foreground notification is shown only for a download that starts, as
                        // only a download's terminal event lowers the count again.
                        Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                        showForegroundNotification(notification);

                        startService(serviceIntent);

                        // Added after the service start, so any later requestDownload for this key
                        // returns true through the isQueued check until a terminal event removes
                        // it.
                        addActiveDownload(key);

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Preloads the cache map for the specified filename in the background.
     *
     */
    public final void preloadCache(String filename) {
        // A null filename throws here.
        if (filename.length() > 0) {

            // Skipped when an earlier preload recorded the file as missing, or when the filename
            // is already the active cache. MERGE_AND_DELETE tells the loader receiver to fold the
            // loaded entries into the active map and then delete the file.
            boolean notFound = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + filename, false);

            if (!notFound && !filename.equals(currentCacheKey)) {
                Intent preloadIntent = new Intent(this, AudioCacheLoader.class);
                preloadIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME", filename);
                preloadIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.MERGE_AND_DELETE", true);
                startService(preloadIntent);
            }
        }
    }

    /**
     * Activates the cache stored under the given filename.
     *
     */
    public final void selectCacheFile(String query) {

        // A null query throws. When the active cache is named, it is registered and saved under
        // its own name before switching, and the target is adopted without a merge. When the
        // active cache is unnamed, the switch passes reload = true, so a registered target absorbs
        // the unnamed entries. With no map at all, it simply switches.
        if (query.length() > 0) {

            if (currentCache != null) {
                if (!query.equals(currentCacheKey)) {
                    if (currentCacheKey != null && currentCacheKey.length() > 0) {
                        registerCache(currentCacheKey, currentCache);
                        saveCache(currentCacheKey);
                        switchCache(query, false);
                    } else {
                        switchCache(query, true);
                    }
                }
            } else {
                switchCache(query, false);
            }
        }
    }

    /**
     * Adds a key to the active downloads set.
     *
     */
    private void addActiveDownload(String key) {
        if (activeDownloads == null) {
            activeDownloads = new ArraySet<>();
        }

        // ArraySet keeps a key once, so a second add from the DOWNLOADING broadcast does not
        // duplicate it.
        activeDownloads.add(key);
    }

    /**
     * Returns true if a key is currently in the active downloads set.
     */
    final boolean isQueued(String key) {
        // A null set means nothing is queued, and a null key is never queued.
        return
            activeDownloads != null &&
                key != null &&
                activeDownloads.contains(key);
    }

    /**
     * Returns the current cache directory path.
     */
    public final String getCacheDirectory() {
        return currentCache != null ?
            currentCache.getDirectory() :
            "";
    }

    /**
     * Sets whether an item is pinned in the cache.
     *
     */
    public final void setItemPinned(String key, boolean pinned) {
        // This setter and the ones below do nothing once currentCache is null, which is the case
        // after onDestroy.
        if (currentCache != null) {
            currentCache.setPinned(key, pinned);
        }
    }

    /**
     * Sets the item count for a key.
     *
     */
    public final void setItemCount(String key, int itemCount) {
        if (currentCache != null) {
            currentCache.setItemCount(key, itemCount);
        }
    }

    /**
     * Sets the cache state for a key.
     *
     */
    public final void setItemState(String key, int state, CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemState(key, state, status);
        }
    }

    /**
     * Sets the status of the given key.
     *
     */
    public final void setItemStatus(String key, CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemStatus(key, status);
        }
    }

    /**
     * Attached as statusListener to every map the service adopts. Each reported change stamps
     * lastModifiedTime, which keeps hasUnsavedChanges true until the next SAVED reply, and then
     * relays the change as a STATUS_CHANGE broadcast.
     */
    private CacheStatusListener statusDispatcher = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheStatus status) {
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatus(key, status);
        }
    };

    /**
     * Relays FileDownloader events. Each branch acts on a key only when the reply was tagged with
     * the current cache filename or the current map already has an entry for the key. The branches
     * for CANCELLED, ERROR and DOWNLOADED lower foregroundCount only for counted requests.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra(
                "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUDIO_CACHE_FILENAME"
            );

            // Example: a download requested while the cache was "a" replies with "a". If the cache
            // has since switched to "b", the reply is treated as foreign and is applied only if
            // "b" also has an entry for the key.
            final boolean audioCacheFilenameMatchesCurrent = audioCacheFilename != null &&
                audioCacheFilename.equals(currentCacheKey);

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI"
                );

                if (
                    key != null &&
                        key.length() > 0 &&
                        (audioCacheFilenameMatchesCurrent || currentCache.hasEntry(key))
                    ) {
                    String toPath = intent.getStringExtra(
                        "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH"
                    );

                    currentCache.setItemStatus(key, CacheStatus.DOWNLOADING);

                    // The key is added to the active set without raising foregroundCount, so a
                    // download reported this way is treated as queued from now on.
                    addActiveDownload(key);

                    AudioCacheService.this.broadcastDownloading(key, toPath);
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI"
                );

                if (key != null && key.length() > 0) {

                    if (audioCacheFilenameMatchesCurrent || currentCache.hasEntry(key)) {
                        String toPath = intent.getStringExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH"
                        );

                        // A completed download is pinned and marked DOWNLOADED in the active map.
                        currentCache.setPinned(key, true);
                        currentCache.setItemStatus(key, CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY",
                            false
                        )) {

                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY_INTENT"
                            );
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so an autoplay target
                                    // that no longer exists does not stop the bookkeeping below.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed from the set. Computing it afterwards
                        // would make a foreign-tagged reply look unqueued and skip the decrement.
                        final boolean isQueued =
                            audioCacheFilenameMatchesCurrent ||
                                AudioCacheService.this.isQueued(key);

                        if (activeDownloads != null) {
                            activeDownloads.remove(key);
                            if (activeDownloads.isEmpty()) {
                                activeDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, toPath);

                        // Only counted requests lower the count. The clamp at zero keeps an extra
                        // terminal event from driving it negative.
                        if (isQueued) {
                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                // Unsaved changes are saved before the foreground state is
                                // dropped, while the service is still in the foreground.
                                AudioCacheService.this.saveIfModified();

                                stopForeground(true);
                            }
                        }

                    }

                    // A download tagged with another cache filename is written into that cache by
                    // AudioCacheUpdater. This branch runs even when the block above also updated
                    // the active map.
                    if (!audioCacheFilenameMatchesCurrent) {
                        String path = intent.getStringExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH"
                        );

                        if (audioCacheFilename != null &&
                            !audioCacheFilename.isEmpty() &&
                            key != null &&
                            !key.isEmpty() &&
                            path != null &&
                            !path.isEmpty()
                            ) {
                            Intent updateIntent = new Intent(
                                "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and KEY and PATH are added. The updater receiver
                            // reads KEY and PATH and uses the autoplay extras when the updater
                            // reports SAVED.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra(
                                "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFilename
                            );
                            updateIntent.putExtra(
                                "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.KEY",
                                key
                            );
                            updateIntent.putExtra(
                                "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.PATH",
                                path
                            );
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                        }
                    }
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI"
                );
                if (key != null && key.length() > 0) {

                    // Progress only rewrites the notification. No status or count changes here.
                    if (audioCacheFilenameMatchesCurrent || currentCache.hasEntry(key)) {

                        final long progressBytes = intent.getLongExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.PROGRESS_BYTES", 0
                        );
                        final long totalBytes = intent.getLongExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TOTAL_BYTES", 0
                        );

                        String path = intent.getStringExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH"
                        );

                        // Example: "/data/cache/clip.mp3" becomes "clip.mp3", "C:\\x\\clip.mp3"
                        // becomes "clip.mp3", and "clip.mp3" stays as it is.
                        if (path == null) {
                            path = "";
                        } else {
                            // Prefer the last '/' and fall back to '\' only when there is none
                            int pathIndex = path.lastIndexOf('/');
                            if (pathIndex < 0) {
                                pathIndex = path.lastIndexOf('\\');
                            }

                            if (pathIndex >= 0) {
                                path = path.substring(pathIndex + 1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                        // Posting under the foreground id updates the one visible notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);

                    }
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI"
                );

                if (key != null && key.length() > 0) {

                    if (audioCacheFilenameMatchesCurrent || currentCache.hasEntry(key)) {

                        // The item keeps the CANCELLED status even when the request was not
                        // counted. Only counted requests release the foreground state.
                        currentCache.setItemStatus(key, CacheStatus.CANCELLED);

                        final boolean isQueued =
                            audioCacheFilenameMatchesCurrent ||
                                AudioCacheService.this.isQueued(key);

                        if (isQueued) {
                            if (activeDownloads != null) {
                                activeDownloads.remove(key);
                                if (activeDownloads.isEmpty()) {
                                    activeDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                AudioCacheService.this.saveIfModified();

                                stopForeground(true);
                            }
                        }

                    }
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI"
                );
                if (key != null && key.length() > 0) {

                    if (audioCacheFilenameMatchesCurrent || currentCache.hasEntry(key)) {

                        currentCache.setItemStatus(key, CacheStatus.ERROR);

                        String message = intent.getStringExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.ERROR_MESSAGE"
                        );
                        if (message != null && message.length() > 0) {
                            // A non-empty message goes through the one-argument overload.
                            // Otherwise the generic error without a file is sent.
                            AudioCacheService.this.broadcastErrorMessage(message);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }

                        final boolean isQueued =
                            audioCacheFilenameMatchesCurrent ||
                                AudioCacheService.this.isQueued(key);

                        if (isQueued) {

                            if (activeDownloads != null) {
                                activeDownloads.remove(key);
                                if (activeDownloads.isEmpty()) {
                                    activeDownloads = null;
                                }
                            }

                            foregroundCount--;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;

                                AudioCacheService.this.saveIfModified();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Relays AudioCacheUpdater results for downloads that were written into a non-current cache.
     * Matching here uses isQueued alone, with no filename check.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.KEY"
                );
                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra(
                        "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.PATH"
                    );

                    if (intent.getBooleanExtra(
                        "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY",
                        false
                    )) {

                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY_INTENT"
                        );
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A true result means activeDownloads is non-null, which is why the removals
                    // below need no null check.
                    final boolean isQueued =
                        AudioCacheService.this.isQueued(key);

                    if (isQueued) {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }

                        // DOWNLOADED is broadcast on both branches, so listeners hear about a
                        // finished download whether or not the key was counted.
                        AudioCacheService.this.broadcastDownloaded(key, path);

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            AudioCacheService.this.saveIfModified();

                            stopForeground(true);
                        }

                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.KEY"
                );

                if (key != null && key.length() > 0) {

                    final boolean isQueued =
                        AudioCacheService.this.isQueued(key);

                    if (isQueued) {
                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }

                        // An updater cancellation releases a counted request just as a successful
                        // save does, but broadcasts nothing.
                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            AudioCacheService.this.saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                    "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.KEY"
                );
                if (key != null && key.length() > 0) {

                    final boolean isQueued =
                        AudioCacheService.this.isQueued(key);

                    if (isQueued) {

                        activeDownloads.remove(key);
                        if (activeDownloads.isEmpty()) {
                            activeDownloads = null;
                        }

                        foregroundCount--;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;

                            AudioCacheService.this.saveIfModified();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate and used by every broadcast method and receiver registration.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * Stamped by statusDispatcher and by each accepted LOADED reply. Example: a status change at
     * time 1000 after a save acknowledged at 900 makes hasUnsavedChanges true.
     */
    private long lastModifiedTime;
    /**
     * Stamped only when the saver replies SAVED for the tracked filename, so a cancelled or failed
     * save leaves the changes counted as unsaved.
     */
    private long lastSavedTime;

    /**
     * Checks for unsaved changes and starts the cache saver if needed.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            // lastSavedTime is set only when AudioCacheSaver replies SAVED.
            // With an empty currentCacheKey, startCacheSaver does nothing, so an unnamed cache is
            // never saved from here.
            startCacheSaver(currentCacheKey, currentCache);
        }
    }

    /**
     * Saves the current cache under the given filename.
     *
     */
    private void saveCache(String filename) {
        // Always saves the current map, under whatever filename is passed. selectCacheFile calls
        // it before switching, so the outgoing cache is saved under its own key.
        startCacheSaver(filename, currentCache);
    }


    /**
     * Sends a start service intent to save a cache to disk.
     *
     */
    private void startCacheSaver(String filename, AudioCacheMap cache) {
        // A request for the filename already being saved, an empty filename or a null cache is
        // dropped.
        if (
            filename != null &&
                filename.length() > 0 &&
                cache != null &&
                !filename.equals(savingFileName)
            ) {

            final Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            // The intent carries only the filename, so the map is registered under that name
            // before the saver starts.
            registerCache(filename, cache);

            saveIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME", filename);

            savingFileName = filename;

            // The saver is started as a foreground service.
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Returns true if there are unsaved cache changes.
     */
    private boolean hasUnsavedChanges() {
        return lastModifiedTime > lastSavedTime;
    }

    /**
     * Lazily creates the notification builder for download progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel created in onCreate on API 26 and
            // above. Only-alert-once keeps frequent progress updates from sounding again, and
            // ongoing keeps the notification from being swiped away during a download.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; a null action throws at the first equals.
        // START and SET_ITEM do nothing beyond making sure the service is running.
        final String action = intent.getAction();

        if (action.equals("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.action.START")) {
        } else if (action.equals("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name. If both are empty,
            // the saver check drops the request.
            if (!(filename != null && filename.length() > 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when a change is newer than the last
            // acknowledged save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
            if (!(filename != null && filename.length() > 0) && currentCacheKey != null && currentCacheKey.length() > 0) {
                filename = currentCacheKey;
            }
            startCacheLoader(filename);
        } else if (action.equals("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY", false);
            PendingIntent autoPlaySuccessIntent = intent.getParcelableExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUTOPLAY_INTENT");

            // The OVERWRITE extra is passed as forceUpdate, so a set flag downloads again even
            // when a stored copy exists.
            requestDownload(fromUri, overwrite, autoPlay, autoPlaySuccessIntent);
        } else if (action.equals("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI");

            deleteCachedFile(fromUri);
        }

        // Not sticky: if the system kills the process, the service is not recreated until a new
        // intent arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized before any isOnline check in the request and delete paths can run.
        NetworkUtils.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The channel is low importance, hidden on
        // the lock screen, without a badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared EMPTY map with a fresh one, so the service never
        // writes into the EMPTY map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here rather than in the field initializer, so status changes start producing
        // broadcasts only once broadcastManager exists.
        currentCache.statusListener = statusDispatcher;

        // Each receiver is registered once with LocalBroadcastManager for its helper's actions and
        // is unregistered in onDestroy.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // A new registration starts with no save in progress, so the first save is not
                // blocked by a stale name.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A LOADED reply with MERGE_AND_DELETE comes from
     * preloadCache. A plain LOADED reply is accepted only for the current cache filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // The loaded map becomes the active one: the current entries are merged
                        // into it and it is registered under currentCacheKey, which is ignored
                        // while that key is empty. Its file is then deleted, the filename is
                        // marked not found, and it is unregistered, so the preloaded file is not
                        // read again.
                        if (!filename.equals(currentCacheKey)) {
                            AudioCacheMap cache = AudioCacheService.findCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusDispatcher;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentCacheKey, currentCache);
                                }
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    });
                                    // The delete result is not checked. Either way, the filename
                                    // is marked not found below.
                                    deleteTask.execute(path);
                                }
                                markFileNotFound(AudioCacheService.this, filename);

                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamped so the merged map counts as changed and the next
                            // saveIfModified writes it under the current name.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentCacheKey)) {
                        // Adopts the map the loader registered and merges the current entries into
                        // it, because reload is true.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadKey)) {
                            pendingLoadKey = "";
                        }

                        lastModifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.MERGE_AND_DELETE", false);
                // A missing preload file is recorded so later preloads skip it. A missing tracked
                // load is reported as a generic error.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.MERGE_AND_DELETE", false);
                // Preload errors are not reported. Only errors for the tracked load are broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the tracked filename only. Every outcome clears
     * savingFileName and starts any deferred load, so a failed save does not block the next load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSavedTime. CANCELLED and ERROR leave the
                    // changes marked unsaved.
                    lastSavedTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startCacheLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startCacheLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }

            if ("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";

                    if (pendingLoadKey != null && pendingLoadKey.length() > 0) {
                        startCacheLoader(pendingLoadKey);
                        pendingLoadKey = "";
                    }
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FROM_URI", key);
        intent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This overload sends the text in the FILE extra and sets no ERROR_MESSAGE. It is used by the
     * downloader ERROR branch.
     */
    private void broadcastErrorMessage(String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILE", message);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so replies from helpers that are still running are no
        // longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone, so a save started here is never acknowledged to this
        // instance.
        saveIfModified();

        if (currentCache != null) {
            // Detached because the map may still sit in the static registry, and it must not call
            // back into a destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // From here on, the getters return their empty defaults and the setters do nothing.
        currentCache = null;

        super.onDestroy();
    }



}
