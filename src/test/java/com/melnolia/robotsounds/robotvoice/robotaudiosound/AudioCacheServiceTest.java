/*
 * Runs AudioCacheService under Robolectric against a local HTTP server that serves fixed bytes,
 * driving it by intents and by direct calls. Each step clears the recorded broadcasts, starts an
 * intent or calls a method, then waits for the broadcast that ends it, so assertions see only that
 * step's events. The tests check a download's status sequence, where its file lands and its bytes,
 * saving and reloading the cache file across a restart, deletion, offline refusal, eviction,
 * recording into a cache file that is no longer current, merging a preloaded file, and cancelling.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnolia.robotsounds.robotvoice.robotaudiosound.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's actions, broadcasts and extras.
     */
    private static final String P = "com.melnolia.robotsounds.robotvoice.robotaudiosound.";
    private static final String STATUS = P + "AudioCache.broadcast.STATUS_CHANGE";
    private static final String DOWNLOADED = P + "AudioCache.broadcast.DOWNLOADED";
    private static final String ALREADY_IN_CACHE = P + "AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String DELETED = P + "AudioCache.broadcast.DELETED";
    private static final String SAVED = P + "AudioCache.broadcast.SAVED";
    private static final String LOADED = P + "AudioCache.broadcast.LOADED";
    private static final String ERROR = P + "AudioCache.broadcast.ERROR";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    private static final String FILENAME = P + "extra.FILENAME";

    /**
     * Body the server returns; downloaded files are compared with it byte for byte.
     */
    private final byte[] sound = "a robot voice".getBytes();
    private Host host;
    private AudioCacheService cache;
    private HttpServer server;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        server = Host.serve(sound);
        restart();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * A fresh process: new services and an empty cache registry; the files stay.
     */
    private void restart() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // Starts a new recording of these broadcasts, so events from before the restart aren't in
        // the new list.
        broadcasts = host.record(STATUS, DOWNLOADED, ALREADY_IN_CACHE, DELETED, SAVED, LOADED, ERROR);
    }

    private Intent intent(String action, String uri) {
        // Action names are the prefix plus "AudioCache.action." and the given verb; uri may be
        // null, as for LOAD_CACHE and SAVE_CACHE.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class).putExtra(FROM_URI, uri);
    }

    private Intent run(Intent intent, String expectedBroadcast) throws Exception {
        // Cleared before the start so the wait and later checks see only broadcasts that follow
        // this intent.
        broadcasts.clear();
        host.start(intent);
        return host.awaitBroadcast(broadcasts, expectedBroadcast);
    }

    /**
     * Selects the cache file and waits for the load it starts (ERROR for a file that isn't there).
     */
    private void select(String file, String reply) throws Exception {
        broadcasts.clear();
        cache.selectCacheFile(file);
        host.awaitBroadcast(broadcasts, reply);
    }

    /**
     * Stored means both pinned and DOWNLOADED.
     */
    private void assertStored(CacheItem item) {
        assertTrue(item.pinned);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
    }

    @Test
    public void downloadIsStoredSavedAndLoadedAfterRestart() throws Exception {
        // No cache.json exists yet, so selecting it answers ERROR; the file is then written by the
        // save that follows the download.
        select("cache.json", ERROR);
        String url = Host.url(server, "/voice.ogg");
        Intent done = run(intent("DOWNLOAD", url), DOWNLOADED);
        // Status broadcasts become their STATUS extra and others their action, so the whole
        // sequence compares as one list.
        List<String> events = broadcasts.stream().map(i -> STATUS.equals(i.getAction()) ? i.getStringExtra(P + "extra.STATUS") : i.getAction())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", DOWNLOADED), events);
        assertStored(cache.getCacheItem(url));
        String path = done.getStringExtra(TO_PATH);
        assertEquals(cache.getFilePath(url), path);
        // The file sits directly in the cache directory, at the path reported in TO_PATH.
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(sound, Files.readAllBytes(new File(path).toPath()));

        // the finished download saves the cache file; LOAD_CACHE with no name loads the current one
        assertEquals("cache.json", host.awaitBroadcast(broadcasts, SAVED).getStringExtra(FILENAME));
        // Read straight from disk, apart from the running service, to show that the save holds the
        // pinned, downloaded entry.
        assertStored(AudioCacheMap.read(host.app, "cache.json").getItem(url));
        run(intent("LOAD_CACHE", null), LOADED);
        assertStored(cache.getCacheItem(url));

        // After the restart the cache is known only through cache.json, so the second DOWNLOAD
        // answers ALREADY_IN_CACHE with the first path.
        restart();
        select("cache.json", LOADED);
        assertTrue(cache.hasStoredFile(url));
        assertEquals(path, run(intent("DOWNLOAD", url), ALREADY_IN_CACHE).getStringExtra(TO_PATH));
    }

    @Test
    public void deleteRemovesTheFileAndUnpins() throws Exception {
        String url = Host.url(server, "/voice.ogg");
        assertTrue(cache.requestDownload(url, false, false, null));
        host.awaitBroadcast(broadcasts, DOWNLOADED);
        String path = cache.getFilePath(url);
        // Deleting removes the file and resets the entry to unpinned and READY, reporting the
        // removed path in TO_PATH.
        Intent deleted = run(intent("DELETE", url), DELETED);
        assertEquals(path, deleted.getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.getCacheItem(url).pinned);
        assertEquals(CacheStatus.READY, cache.getCacheItem(url).status);
        // nothing stored is left to delete
        assertFalse(cache.deleteCachedFile(url));
    }

    @Test
    public void offlineNothingIsDownloaded() throws Exception {
        select("cache.json", ERROR);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, NetworkUtils.isOnline returns false, so the request is refused
        // before any service start or cache entry.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String url = Host.url(server, "/voice.ogg");
        assertFalse(cache.requestDownload(url, false, false, null));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertFalse(cache.hasEntry(url));

        // back online, the next download still ends by saving the cache and leaving the foreground
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The saved network info is restored, so the same request is accepted.
        assertTrue(cache.requestDownload(url, false, false, null));
        host.awaitBroadcast(broadcasts, SAVED);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void pastItsSizeTheLeastRecentlyUsedUnpinnedEntryIsEvicted() throws Exception {
        // Three entries get real files, so eviction has a file to delete and the directory listing
        // at the end shows which one went.
        AudioCacheMap small = new AudioCacheMap(3, null);
        File folder = new File(small.getDirectory());
        assertTrue(folder.mkdirs());
        for (String key : new String[] {"pinned", "used", "unused"}) {
            small.setSavingName(key, key + ".ogg");
            assertTrue(new File(folder, key + ".ogg").createNewFile());
        }
        // The pinned entry can't be evicted, and reading "used" makes "unused" the least recently
        // used one.
        small.setPinned("pinned", true);
        small.getItem("used");
        AudioCacheService.registerCache("small.json", small);
        cache.selectCacheFile("small.json");

        broadcasts.clear();
        // A status for an unknown key adds a fourth entry, which evicts "unused"; its key comes
        // back as FROM_URI of the DELETED broadcast.
        cache.setItemStatus("new", CacheStatus.QUEUED);
        Intent deleted = host.awaitBroadcast(broadcasts, DELETED);
        assertEquals("unused", deleted.getStringExtra(FROM_URI));
        assertFalse(new File(folder, "unused.ogg").exists());
        assertFalse(cache.hasEntry("unused"));
        assertTrue(cache.hasEntry("used") && cache.hasEntry("pinned") && cache.hasEntry("new"));
        // Only the two kept files remain; the new entry has no file.
        assertEquals(Arrays.asList("pinned.ogg", "used.ogg"), Arrays.stream(folder.list()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The latch holds back the reply for paths under /slow/ until it is counted down, so the
        // download is still running while the current cache file changes.
        CountDownLatch answer = FileDownloaderTest.answerWhenReleased(server, "/slow/", sound);
        select("a.json", ERROR);
        String url = Host.url(server, "/slow/voice.ogg");
        assertTrue(cache.requestDownload(url, false, false, null));
        // "b" becomes current while the download runs; switching saves "a" first
        cache.selectCacheFile("b.json");
        host.awaitBroadcast(broadcasts, SAVED);
        answer.countDown();
        Intent done = host.awaitBroadcast(broadcasts, DOWNLOADED);
        assertEquals(url, done.getStringExtra(FROM_URI));
        File file = new File(done.getStringExtra(TO_PATH));
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        // The finished entry, with the downloaded file's name, is in a.json, while the current
        // cache b.json has no entry for it.
        CacheItem item = AudioCacheMap.read(host.app, "a.json").getItem(url);
        assertStored(item);
        assertEquals(file.getName(), item.fileName);
        assertFalse(cache.hasEntry(url));
    }

    @Test
    public void preloadMergesTheOtherFileAndDeletesIt() throws Exception {
        // A separate file holding one pinned, stored entry, to be merged into the current cache.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setSavingName("old-key", "old.ogg");
        old.setPinned("old-key", true);
        old.write(host.app, "old.json");
        select("new.json", ERROR);
        cache.setItemStatus("new-key", CacheStatus.QUEUED);

        broadcasts.clear();
        // Preloading keeps the current entry and adds the other file's; the other file is then
        // deleted in the background, which runUntil waits for.
        cache.preloadCache("old.json");
        assertEquals("old.json", host.awaitBroadcast(broadcasts, LOADED).getStringExtra(FILENAME));
        assertTrue(cache.hasStoredFile("old-key"));
        assertTrue(cache.hasEntry("new-key"));
        File file = host.app.getFileStreamPath("old.json");
        host.runUntil("old.json deleted", () -> !file.exists());
        // the merged cache is saved under the current name, and the merged file is not preloaded again
        run(intent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true), SAVED);
        // Once saved, new.json holds the merged entry, and a second preload of the deleted file
        // starts no service.
        assertTrue(AudioCacheMap.read(host.app, "new.json").hasStoredFile("old-key"));
        cache.preloadCache("old.json");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch answer = FileDownloaderTest.answerWhenReleased(server, "/slow/", sound);
        String url = Host.url(server, "/slow/voice.ogg");
        assertTrue(cache.requestDownload(url, false, false, null));
        // Waits for DOWNLOADING so the cancel reaches a running download, not a queued one.
        host.runUntil("the download", () -> cache.getCacheItem(url).status == CacheStatus.DOWNLOADING);
        cache.cancelDownload(url);
        // Lets pending work run so the cancel's status change is applied before the check.
        host.pump();
        assertEquals(CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        // Releases the held reply so the server thread can finish before tearDown stops it.
        answer.countDown();
    }
}
