/*
 * Loads, expands and saves playlists on the IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Callers build intents from the action and extra
 * constants, or use createLoadIntent for a load, and onHandleIntent dispatches them. The result is
 * kept in the static loadedPlaylist, which a later expand or save reads. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so readStatus and the is-methods can
 * poll progress from other components. Cancel requests are handled in onStartCommand on the main
 * thread and reach the running loader or expander through volatile fields.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service handling intents to load, expand and save playlists on a worker thread
 */
public class Audioplayer_1598173340_7aacabcdc7_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. A successful load or expand sets it and
     * expand and save read it, so an expand or save needs a playlist already loaded here or passed
     * in through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
     * onHandleIntent uses them on the worker thread. The field is replaced for every load and save
     * so that a cancel reaches the current operation.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Read by broadcastError and the not-loaded broadcast, so setStatus must run before either of
     * them sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1598173340_7aacabcdc7_PlaylistManager() {
        super("Audioplayer_1598173340_7aacabcdc7_PlaylistManager");
    }

    /**
     * Also names the shared preferences file where writeStatus stores the status and readStatus
     * reads it back.
     */
    private static final String PREFIX = "com.melnolia.robotsounds.robotvoice.robotaudiosound.Audioplayer_1598173340_7aacabcdc7.PlaylistManager";

    /**
     * Prefix of the intent extra keys
     */
    private static final String EXTRA_PREFIX = "com.melnolia.robotsounds.robotvoice.robotaudiosound.PlaylistManager";

    /**
     * Preferences key for the status of the last operation
     */
    public static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * Action to start loading a a playlist file
     */
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";

    /**
     * Action to start saving a a playlist file
     */
    public static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    /**
     * Action to start expanding tracks to the current playlist
     */
    public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    /**
     * Action to cancel loading or expanding.
     */
    public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    /**
     * Filename of the playlist to load or save
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * Maximum age of the playlist file; older files are not loaded
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Save playlist to a file after expanding
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * String array resource with the track files
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";

    /**
     * String array resource with the track titles
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    /**
     * String array resource with the track descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";

    /**
     * String array resource with the track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    /**
     * Notification broadcast after the playlist file is read fresh from disk
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";

    /**
     * Notification broadcast after a playlist wasn't loaded; carries the status
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Notification broadcast after the playlist is expanded with the tracks from the array resources
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    /**
     * Notification broadcast after the playlist file is saved
     */
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";

    /**
     * Notification broadcast after loading, expanding or saving failed or was cancelled
     */
    public static final String BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";

    /**
     * The status of the loading, saving or expanding process
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * The id of the playlist
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Create Intent to load/decode a playlist from a file into memory
     *
     * @param context     Context
     * @param sourcedFile Playlist filename
     * @return Intent to be started to load the playlist file
     */
    static Intent createLoadIntent(Context context, String sourcedFile) {

        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1598173340_7aacabcdc7_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, sourcedFile);
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra,
        // onHandleIntent would default to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough; otherwise it returns null with the reason left in status. For example, with a
     * max age of 86400000 a file modified two hours ago (age 7200000) is FRESH, one modified two
     * days ago is STALE, and a timestamp in the future (negative age) is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {

                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves the status as it was and a failed one sets ERROR_LOADING;
                // both return null.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    long age = now - loader.lastModified;
                    if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // in loadedPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

            } catch (FileNotFoundException e) {
                // Must stay before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the stored enum name
     * back into a PlaylistStatus with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Unlike PREFIX itself, the returned value ends with a dot.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String destinationFile) {

        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || destinationFile == null || "".equals(destinationFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(destinationFile, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one that wraps the playlist. onDestroy checks for the
            // SAVING status so that it does not cancel this loader mid-save.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, destinationFile);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(destinationFile);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(destinationFile, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Both copies are kept in step: the field feeds the broadcasts and the preference feeds
        // readStatus.
        writeStatus(PREFERENCE_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences preferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Each error broadcast carries the status current at send time, which is what tells
        // receivers whether the failure came from loading, expanding, saving or a cancel.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, since an expand can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed by every broadcast method. IntentService calls onCreate before handing any intent
        // to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so that a file being written is not marked cancelled. A
        // pending or running load and a pending or running expansion are cancelled when the
        // service goes away.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the default limit is 86400000 ms, which is 24 hours.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // A cancel takes precedence over any result, so a playlist that loaded fully
                    // is still discarded and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so that a receiver can fetch it at once with
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local copy of the static field, so that a concurrent setLoadedPlaylist cannot
                // swap the source in the middle of the expansion.
                Playlist sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // The four ids default to 0 when their extras are missing, so callers must
                    // supply every array resource for getStringArray to find.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String saveToFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes the empty-string test, because
                    // "".equals(null) is false. In that case savePlaylist ends with ERROR_SAVING
                    // and an error broadcast.
                    boolean saveAfterExpandingFile = !"".equals(saveToFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before the arrays are read and the tracks
                            // added, so that a cancel arriving during the work can reach it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            // The new playlist keeps the source's id, name and metadata; only the
                            // tracks come from the resources.
                            expander.description = sourcePlaylist.description;
                            expander.category = sourcePlaylist.category;
                            expander.author = sourcePlaylist.author;
                            expander.artwork = sourcePlaylist.artwork;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // Checked before the success case, so a cancelled expansion is reported as
                    // cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is handed the expanded playlist, before loadedPlaylist is
                        // switched to it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the expanded broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, each with its own
                        // broadcast.
                        if (saveAfterExpandingFile) {
                            savePlaylist(expandedPlaylist, saveToFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set again inside savePlaylist; a null loaded playlist or filename turns it into
                // ERROR_SAVING there.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Cancel is handled here, on the main thread, as the intent arrives. Queued behind the running
     * work, it would only reach onHandleIntent after that work ended, where its branch does
     * nothing. The flag and the cancel calls reach the worker immediately. stopSelf also leads to
     * onDestroy, which cancels again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
