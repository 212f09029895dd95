/*
 * Holds a playlist's fields and an unmodifiable copy of its tracks, and offers two ways to produce
 * one. PlaylistLoader copies the bytes of a JSON file in app-private storage, then parses its
 * "tracks" array into AudioItems, and save writes the same keys back. PlaylistExpander builds a
 * playlist from parallel arrays of files, titles, descriptions and types. Both use LoadState and
 * check a volatile state between steps, so another thread can cancel them, and no later state
 * change made by the loader or by build overwrites a cancel.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its description and its tracks. Stored as JSON in an app-private file.
 */
public class Playlist {

    public final String id;
    public final String name;
    public final String description;
    public final String category;
    public final String author;
    /**
     * Drawable resource name of the playlist's artwork.
     */
    public final String artwork;
    public final List<AudioItem> tracks;

    public Playlist(String id, String name, String description, String category, String author, String artwork, List<AudioItem> tracks) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.author = author;
        this.artwork = artwork;
        // Copies the caller's list, so later changes to it don't reach this playlist, and wraps
        // the copy so callers can't change the tracks.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Loads a playlist from a file, or saves one to a file. The state is set to CANCELLED from
     * another thread to stop a load that is pending or running.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the read and parse loops in
         * load, which check it between steps.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * Modification time of the loaded file, in milliseconds since the epoch.
         */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * A loader built this way stays PENDING; save writes this playlist, and getPlaylist
         * returns it unless a load replaces it.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app-private file. A missing file throws FileNotFoundException, an unreadable
         * one IOException; content that can't be parsed leaves the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            File file = context.getFileStreamPath(filename);
            // Checked before the state moves, so a missing file throws while the loader is still
            // PENDING.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // Fails when the loader was cancelled before starting or has already run a load, since
            // only PENDING moves to RUNNING; the method then returns without reading.
            if (!setState(LoadState.PENDING, LoadState.RUNNING)) {
                return;
            }
            lastModified = file.lastModified();
            // The buffer is sized from the file's length at this point, and the loop fills it in
            // as many reads as needed: a 5000-byte file might arrive as 4096 bytes and then 904.
            byte[] content = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int read = 0;
                while (read < content.length && state != LoadState.CANCELLED) {
                    int n = in.read(content, read, content.length - read);
                    // If the stream ends before the buffer is full, the loop ends with what was
                    // read.
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } catch (IOException e) {
                // An I/O error marks the loader FAILED unless it was cancelled, then reaches the
                // caller.
                setState(LoadState.RUNNING, LoadState.FAILED);
                throw e;
            }
            try {
                // Decoded as UTF-8, the charset save writes. "tracks" and each track's "file" are
                // required, so a missing one throws JSONException; title, description and type
                // fall back to "" through optString.
                JSONObject json = new JSONObject(new String(content, StandardCharsets.UTF_8));
                JSONArray items = json.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                // Parsing also checks for a cancel before each track.
                for (int i = 0; i < items.length() && state != LoadState.CANCELLED; i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.getString("file"), item.optString("title"), item.optString("description"), item.optString("type")));
                }
                // The "id" key is required and the other playlist fields default to "". The
                // playlist is set even after a cancel, but the move to DONE then fails and the
                // state stays CANCELLED.
                playlist = new Playlist(json.getString("id"), json.optString("name"), json.optString("description"),
                        json.optString("category"), json.optString("author"), json.optString("artwork"), tracks);
                setState(LoadState.RUNNING, LoadState.DONE);
            } catch (JSONException e) {
                // A parse error is not thrown; callers see it only through hasFailed.
                setState(LoadState.RUNNING, LoadState.FAILED);
            }
        }

        /**
         * The loaded playlist, or the one handed to the constructor.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the app-private file, replacing it.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray items = new JSONArray();
                // Writes the same keys that load reads, so a saved playlist loads back with the
                // same fields and track order.
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("description", playlist.description).put("category", playlist.category)
                        .put("author", playlist.author).put("artwork", playlist.artwork).put("tracks", items);
                // MODE_PRIVATE replaces any earlier content of the file.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }

        /**
         * Moves from one state to the next unless the state was changed meanwhile (a cancel wins).
         */
        private synchronized boolean setState(LoadState from, LoadState to) {
            // Synchronized so the check and the write happen as one step among setState calls.
            // Returns true only when the state ends as to. Example: a cancel lands while PENDING,
            // then load calls setState(PENDING, RUNNING); the state is CANCELLED, not PENDING, so
            // nothing changes and false comes back.
            if (state == from) {
                state = to;
            }
            return state == to;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from the tracks of string-array resources; cancel() stops it.
     */
    public static class PlaylistExpander {

        private final String id;
        private final String name;
        public String description;
        public String category;
        public String author;
        public String artwork;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Uses the loader's states; only PENDING, RUNNING, DONE and CANCELLED are set here.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The first call moves PENDING to RUNNING; later calls, or calls after a cancel, leave
            // the state as it is.
            synchronized (this) {
                if (state == PlaylistLoader.LoadState.PENDING) {
                    state = PlaylistLoader.LoadState.RUNNING;
                }
            }
            for (int i = 0; i < files.length && state != PlaylistLoader.LoadState.CANCELLED; i++) {
                // The four arrays are read at the same index, so titles, descriptions and
                // trackTypes need at least as many entries as files. A cancel stops adding before
                // the next track.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public synchronized Playlist build() {
            // A cancelled expander stays CANCELLED but still returns a playlist of the tracks
            // added so far.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return new Playlist(id, name, description, category, author, artwork, tracks);
        }

        public synchronized void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
