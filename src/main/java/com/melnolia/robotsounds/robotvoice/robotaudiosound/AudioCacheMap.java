package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;
import android.net.Uri;

import com.melnolia.robotsounds.robotvoice.robotaudiosound.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by source URI and kept in least recently used order.
 * Used from the main thread and from worker threads, so its methods are synchronized.
 */
public class AudioCacheMap {

    /**
     * Told when an entry's file is deleted because the entry was evicted.
     */
    public interface CacheDeleteListener {
        void onDelete(String from, String path, boolean success);
    }

    /**
     * Placeholder for "no cache".
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public CacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;

    /**
     * Maximum number of entries; past it the least recently used unpinned entry is evicted.
     */
    private final int size;
    /**
     * Entries in access order, eldest first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, CacheDeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's entries into this one; they are newer, so they replace entries with
     * the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> newer;
        // The snapshot is taken under other's lock, which is released before this lock is taken,
        // so two maps merging into each other can't deadlock.
        synchronized (other) {
            newer = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : newer) {
                // In access order, put on an existing key also moves it to the newest end, so
                // merged entries become most recently used, in other's order.
                items.put(item.key, item);
            }
            // No key is exempt, but pinned entries still survive, so the map may stay above size.
            trimToSize(null);
        }
    }

    /**
     * Returns directory + "/" + the key's file name, or "" when the key has no file name.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? getDirectory() + "/" + fileName : "";
    }

    /**
     * Returns the key's file name, or "" when it has none.
     */
    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized boolean hasEntry(String key) {
        // containsKey doesn't count as use, so this check leaves the eviction order alone.
        return items.containsKey(key);
    }

    /**
     * Returns true if the key's entry is pinned and has a file name. Whether the file exists is
     * left to the caller.
     */
    public synchronized boolean hasStoredFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned && item.fileName.length() > 0;
    }

    /**
     * Returns the key's entry, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        // items.get counts as use in access order, so every lookup here moves the key to the
        // newest end and delays its eviction.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).pinned = pinned;
    }

    /**
     * Sets the key's status, creating its entry when new, and tells statusListener.
     */
    public synchronized void setItemStatus(String key, CacheStatus status) {
        obtain(key).status = status;
        if (statusListener != null) {
            // Runs with the map's lock held, on the calling thread.
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * Returns the key's status; READY when it has no entry.
     */
    public synchronized CacheStatus getItemStatus(String key) {
        return getItem(key).status;
    }

    /**
     * Returns the folder that holds the cached files.
     */
    public String getDirectory() {
        return new File(NetworkUtils.appContext.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Makes a file name unique to the key: a name-based UUID of the key, plus the extension of
     * the URI's last path segment when it is short and alphanumeric.
     */
    public String createSavingName(String key) {
        // Name-based UUIDs are deterministic, so the same key always gets the same file name. Last
        // segments: "clip.mp3" adds ".mp3", "a.b.ogg" adds ".ogg", "notes.backup" adds nothing
        // (six characters), "clip." adds nothing.
        String name = UUID.nameUUIDFromBytes(key.getBytes(UTF_8)).toString();
        // Null when the URI has no path, which leaves the bare UUID.
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            String extension = segment.substring(segment.lastIndexOf('.') + 1);
            if (extension.matches("[A-Za-z0-9]{1,5}")) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    /**
     * Sets the name of the key's file in the cache directory.
     */
    public synchronized void setSavingName(String key, String name) {
        obtain(key).fileName = name;
    }

    public synchronized void setItemCount(String key, int itemCount) {
        obtain(key).itemCount = itemCount;
    }

    /**
     * Sets the key's state and status, and tells statusListener.
     */
    public synchronized void setItemState(String key, int state, CacheStatus status) {
        obtain(key).state = state;
        setItemStatus(key, status);
    }

    /**
     * Reads a map from the app-private file of that name. A missing file throws
     * FileNotFoundException, unparsable content an IOException. The map has no listeners.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        // FileInputStream throws FileNotFoundException for a missing file before anything is read,
        // which lets AudioCacheLoader report that case on its own.
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try {
            // The reader decodes UTF-8 itself, so characters split across underlying reads stay
            // whole; closing in releases the file.
            Reader reader = new InputStreamReader(in, UTF_8);
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        try {
            JSONObject json = new JSONObject(text.toString());
            AudioCacheMap map = new AudioCacheMap(json.getInt("size"), null);
            JSONArray entries = json.getJSONArray("items");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = new CacheItem(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.pinned = entry.getBoolean("pinned");
                item.status = CacheStatus.valueOf(entry.getString("status"));
                item.itemCount = entry.getInt("itemCount");
                item.state = entry.getInt("state");
                // Entries go in directly, without trimming, in file order; toJson writes eldest
                // first, so the saved LRU order comes back, and a file with more entries than size
                // loads them all.
                map.items.put(item.key, item);
            }
            return map;
        } catch (JSONException e) {
            throw new IOException("Unable to parse cache file " + filename, e);
        }
    }

    /**
     * Writes this map to the app-private file of that name.
     */
    void write(Context context, String filename) throws IOException {
        String text;
        try {
            // toJson holds the lock only while building the text; the disk write below runs
            // without it.
            text = toJson().toString();
        } catch (JSONException e) {
            throw new IOException("Unable to write cache file " + filename, e);
        }

        // MODE_PRIVATE replaces any existing file of that name rather than appending.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes(UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Returns the size and the entries, eldest first.
     */
    private synchronized JSONObject toJson() throws JSONException {
        JSONArray entries = new JSONArray();
        // Iterating doesn't count as access, so saving leaves the eviction order unchanged.
        for (CacheItem item : items.values()) {
            entries.put(new JSONObject()
                .put("key", item.key)
                .put("fileName", item.fileName)
                .put("pinned", item.pinned)
                .put("status", item.status.name())
                .put("itemCount", item.itemCount)
                .put("state", item.state));
        }
        return new JSONObject()
            .put("size", size)
            .put("items", entries);
    }

    /**
     * Returns the key's entry, creating it (and evicting past size) when new. Counts as use.
     */
    private CacheItem obtain(String key) {
        // Every caller holds the map's lock.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is exempt, so even with size 0, as in EMPTY, the entry just made
            // survives and is returned.
            trimToSize(key);
        }
        return item;
    }

    /**
     * Evicts least recently used unpinned entries, other than keep, until size is met, deleting
     * their files.
     */
    private void trimToSize(String keep) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks eldest first and stops once size is met or entries run out; if only pinned entries
        // or keep remain, the map stays above size. Example: size 2 with pinned A, then B, then
        // new C evicts only B.
        while (items.size() > size && iterator.hasNext()) {
            CacheItem item = iterator.next().getValue();
            if (!item.pinned && !item.key.equals(keep)) {
                // Removing through the iterator keeps the iteration valid; items.remove here would
                // throw ConcurrentModificationException.
                iterator.remove();
                if (item.fileName.length() > 0) {
                    String path = getDirectory() + "/" + item.fileName;
                    File file = new File(path);
                    // The listener hears only of files that existed, with whether delete
                    // succeeded.
                    if (file.exists()) {
                        boolean success = file.delete();
                        if (deleteListener != null) {
                            deleteListener.onDelete(item.key, path, success);
                        }
                    }
                }
            }
        }
    }
}
