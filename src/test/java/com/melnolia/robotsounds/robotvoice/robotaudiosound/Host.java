package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part that Robolectric leaves out: creates each started service once and hands it
 * every intent it was started with, answers bindService with AudioCacheService's own binder, and
 * runs the main looper. Also a local HTTP server for downloads and a broadcast recorder.
 */
final class Host {

    /**
     * Robolectric's application for the current test. Services, broadcasts and files all go
     * through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, one instance per service type for the life of this Host, so state
     * carries over between starts within a test.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Incremented before each use, so the first start gets id 1 and later starts get higher ids.
     */
    private int startId;

    Host() throws Exception {
        // app statics outlive a test in Robolectric's reused sandbox
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1597827316_80903c6dac_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Private static fields are cleared by name through reflection. Renaming one makes every
        // Host construction fail with NoSuchFieldException.
        Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
        registry.setAccessible(true);
        registry.set(null, null);
        // Clearing the singleton drops the receivers that earlier tests registered, so they do not
        // collect this test's broadcasts.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // and so does Glide's engine, whose jobs cut off by the last test's end would hold new loads
        Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
        glideTearDown.setAccessible(true);
        glideTearDown.invoke(null);
        // the device plays whatever it is given
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Created before binding is set up, so bindService hands out the binder of the same
        // instance that pump passes start intents to.
        AudioCacheService cache = service(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Created and taken through onCreate only on first use of each type.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    void start(Intent intent) {
        app.startService(intent);
        pump();
    }

    /**
     * Hands each started intent to its service, then runs what the main looper holds.
     */
    void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records bindService as a start too: the app binds AudioCacheService with
            // no action, and always starts it with one
            if (intent.getAction() == null && AudioCacheService.class.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        // Runs what was posted to the main looper, including local broadcasts on their way to
        // receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services and the main looper until the condition holds (worker threads run meanwhile).
     */
    void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Gives up after 10 s, checking the condition again every 5 ms.
        long deadline = System.currentTimeMillis() + 10000;
        pump();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
            pump();
        }
    }

    /**
     * Records the local broadcasts of the given actions.
     */
    List<Intent> record(String... actions) {
        // Receivers run during the main looper's idle, on the test's own thread, so a plain list
        // is enough.
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // LocalBroadcastManager requires every category of an intent to be in the filter. Adding
        // CATEGORY_DEFAULT lets broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    Intent awaitBroadcast(List<Intent> received, String action) throws InterruptedException {
        runUntil(action, () -> received.stream().anyMatch(i -> action.equals(i.getAction())));
        // Returns the earliest matching broadcast. get() cannot fail, because runUntil returned
        // only after a match appeared.
        return received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
    }

    /**
     * An HTTP server on 127.0.0.1: /missing answers 404, /page.html a web page, any other path the
     * given audio bytes.
     */
    static HttpServer serve(byte[] audio) throws IOException {
        // Port 0 lets the system pick a free port (Host.url reads it back), and a backlog of 0
        // means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
            // A length of -1 tells HttpServer there is no response body.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/missing") ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.equals("/missing")) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
