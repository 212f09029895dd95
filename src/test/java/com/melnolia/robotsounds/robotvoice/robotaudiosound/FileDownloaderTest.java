/*
 * Tests the FileDownloader service end to end against a local HTTP server from Host, checking the
 * order of the local broadcasts it sends, the extras they carry and the files it leaves in a
 * downloads folder. Each test starts an intent through Host.start, which hands it to the service's
 * onStartCommand and runs the main looper, and then waits for one expected broadcast action. The
 * shared broadcasts list is cleared before each run, so action lists cover only that run. A new
 * server is made for each test and stopped after it, and the cancel test adds a context whose
 * answer is held until a latch is released.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Bytes served for every audio path; progress byte counts and file contents are both checked
     * against them, so a download of it is 13 bytes.
     */
    private final byte[] sound = "a robot voice".getBytes();
    private Host host;
    private HttpServer server;
    private List<Intent> broadcasts;
    private File folder;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = Host.serve(sound);
        // All five downloader actions are recorded so that order checks also see progress, cancel
        // and error broadcasts; the recorder is registered before any start, so no broadcast can
        // be missed.
        broadcasts = host.record(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED,
                FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR);
        folder = new File(host.app.getFilesDir(), "downloads");
        // mkdirs returns false when the folder already exists or can't be made, so this also
        // asserts that each test starts with a new, empty folder, which the entry counts below
        // rely on.
        assertTrue(folder.mkdirs());
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still running, such as one
        // held by answerWhenReleased.
        server.stop(0);
    }

    /**
     * A start intent with no action; the URL carries the server's random port, and the target may
     * be a folder or a full file path.
     */
    private Intent download(String path, File to) {
        return new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, Host.url(server, path))
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getPath());
    }

    /**
     * Clearing first makes awaitBroadcast find this run's broadcast and not an earlier one with
     * the same action; it returns the first recorded intent with that action.
     */
    private Intent run(Intent intent, String expectedBroadcast) throws Exception {
        broadcasts.clear();
        host.start(intent);
        return host.awaitBroadcast(broadcasts, expectedBroadcast);
    }

    private List<String> actions() {
        return broadcasts.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    @Test
    public void downloadIntoFolderTakesTheNameFromTheUrl() throws Exception {
        // The target here is the folder, so the service has to take the file name from the last
        // segment of the URL path.
        Intent done = run(download("/voice.ogg", folder), FileDownloader.ACTION_DOWNLOADED);
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING, FileDownloader.ACTION_PROGRESS, FileDownloader.ACTION_DOWNLOADED), actions());
        // The expected list holds a single progress broadcast; with the 13-byte body both the
        // progress and the total are 13, so the whole body arrives in that one report.
        Intent progress = broadcasts.get(1);
        assertEquals(sound.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(sound.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        File file = new File(folder, "voice.ogg");
        // The done broadcast reports the resolved absolute file path, not the folder path that was
        // passed in.
        assertEquals(file.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(Host.url(server, "/voice.ogg"), done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
        // nothing but the file is left behind
        assertArrayEquals(new String[] {"voice.ogg"}, folder.list());
    }

    @Test
    public void failedAnswersAndMissingParametersAreErrors() throws Exception {
        // Host.serve answers /missing with 404 and no body; the error message has to carry the
        // status code.
        Intent missing = run(download("/missing", folder), FileDownloader.ACTION_ERROR);
        assertTrue(missing.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        // The server sends /page.html as "text/html; charset=utf-8", so listing the bare
        // "text/html" expects the service to match the type without its parameters, and no file
        // may be written.
        Intent page = download("/page.html", new File(folder, "page.ogg"))
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
        Intent rejected = run(page, FileDownloader.ACTION_ERROR);
        assertTrue(rejected.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(0, folder.list().length);

        // Without EXTRA_TO_PATH the intent is invalid: the error text comes from a string
        // resource, and it is the only broadcast, with no DOWNLOADING before it.
        Intent noPath = new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, Host.url(server, "/voice.ogg"));
        Intent invalid = run(noPath, FileDownloader.ACTION_ERROR);
        assertEquals(host.app.getString(R.string.error_invalid_parameters), invalid.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertEquals(Arrays.asList(FileDownloader.ACTION_ERROR), actions());
    }

    @Test
    public void existingFileIsKeptUnlessOverwriteIsLeftOn() throws Exception {
        File file = new File(folder, "voice.ogg");
        Files.write(file.toPath(), "old".getBytes());
        // When overwrite is off and the file exists, DOWNLOADED comes at once, with no DOWNLOADING
        // or PROGRESS, and the "old" content stays.
        run(download("/voice.ogg", file).putExtra(FileDownloader.EXTRA_OVERWRITE, false), FileDownloader.ACTION_DOWNLOADED);
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADED), actions());
        assertArrayEquals("old".getBytes(), Files.readAllBytes(file.toPath()));

        // without the extra, overwrite is on
        run(download("/voice.ogg", file), FileDownloader.ACTION_DOWNLOADED);
        assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
    }

    /**
     * Makes the server answer requests under the path only once the returned latch is released.
     */
    static CountDownLatch answerWhenReleased(HttpServer server, String path, byte[] body) {
        // A count of 1 lets a single countDown release every handler thread that is waiting on it.
        CountDownLatch release = new CountDownLatch(1);
        server.createContext(path, exchange -> {
            try {
                // The wait is capped at 10 seconds, so a latch that is never released can't block
                // the server thread forever; after the timeout it still answers 200.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, and the answer is still sent.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return release;
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // HttpServer picks the longest matching context path, so "/slow/" takes the request below
        // it instead of the default "/".
        CountDownLatch answer = answerWhenReleased(server, "/slow/", sound);
        String url = Host.url(server, "/slow/voice.ogg");
        // Only DOWNLOADING is awaited: the server holds the answer, so the download is still
        // running when the cancels arrive.
        run(download("/slow/voice.ogg", folder), FileDownloader.ACTION_DOWNLOADING);

        // a cancel for another URL leaves it running
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, Host.url(server, "/other.ogg")));
        // A cancel for a URL that isn't running sends no broadcast.
        assertEquals(Arrays.asList(FileDownloader.ACTION_DOWNLOADING), actions());

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url);
        // The CANCELLED broadcast carries the URL of the download it stopped.
        assertEquals(url, run(cancel, FileDownloader.ACTION_CANCELLED).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // Releasing the server lets the worker go on, and the test expects it to stop at its
        // progress check without writing the file.
        answer.countDown();
        // the queued cancels are no downloads: the next error is the probe's own
        host.start(new Intent(host.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, "probe"));
        assertEquals("probe", host.awaitBroadcast(broadcasts, FileDownloader.ACTION_ERROR).getStringExtra(FileDownloader.EXTRA_FROM_URI));
        // the worker stopped at its progress check, and the cancel was reported once, not as a download
        assertEquals(Arrays.asList(FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_ERROR), actions());
        // No partial file is left from the cancelled download.
        assertEquals(0, folder.list().length);

        // a cancel with no extras stops whatever runs
        run(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class), FileDownloader.ACTION_CANCELLED);
    }
}
