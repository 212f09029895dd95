/*
 * Tests the player activity under Robolectric. Launching it fills the track grid from the loaded
 * or saved playlist; tapping a tile plays a track through AudioService and shows its tags; a long
 * press shows a details dialog or a toast; and a remote track is downloaded into the audio cache
 * before it plays. Each test builds a new Host, which clears the app's static state and binds
 * AudioCacheService. Loading, downloads and tag reads finish on other threads, so Host.runUntil
 * pumps started services and the main looper until a condition holds. Tags come from
 * ShadowMediaMetadataRetriever entries keyed by the same data source that AudioService.getTrackUri
 * gives for a track.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * Waits until the adapter has items and audioCache is set, because the tests read both right
     * after launching.
     */
    private Audioplayer_1598173340_7aacabcdc7 launch() throws Exception {
        final Audioplayer_1598173340_7aacabcdc7 activity = Robolectric.buildActivity(Audioplayer_1598173340_7aacabcdc7.class).setup().get();
        host.runUntil("the tracks", () -> grid(activity).getAdapter().getItemCount() > 0 && activity.audioCache != null);
        return activity;
    }

    private static RecyclerView grid(Audioplayer_1598173340_7aacabcdc7 activity) {
        return activity.findViewById(R.id.tracks);
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out; a fixed 1080 by 1920
     * pass lays out the tiles so that getChildAt can find them by index.
     */
    private static TextView tile(Audioplayer_1598173340_7aacabcdc7 activity, int index) {
        RecyclerView grid = grid(activity);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return (TextView) grid.getChildAt(index);
    }

    private static String text(Audioplayer_1598173340_7aacabcdc7 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Saves under the activity's own playlist id and file, so the next launch shows these tracks.
     */
    private void savePlaylist(AudioItem... tracks) throws Exception {
        new Playlist.PlaylistLoader(new Playlist(Audioplayer_1598173340_7aacabcdc7.PLAYLIST_ID, "Voices", "", "", "", "artwork", Arrays.asList(tracks)))
                .save(host.app, Audioplayer_1598173340_7aacabcdc7.PLAYLIST_FILE);
    }

    @Test
    public void start() throws Exception {
        Audioplayer_1598173340_7aacabcdc7 activity = launch();
        // With no saved file, the first launch has to build the playlist and save it; the test
        // waits for SAVED so that the second launch can read that file.
        host.runUntil("the saved playlist", () -> Audioplayer_1598173340_7aacabcdc7_PlaylistManager.readStatus(host.app) == PlaylistStatus.SAVED);
        StringBuilder screen = new StringBuilder(text(activity, R.id.playlist_name));
        for (int i = 0; i < grid(activity).getAdapter().getItemCount(); i++) {
            screen.append('\n').append(tile(activity, i).getText());
        }
        System.out.println(screen);
        // The expected screen is the playlist name followed by each tile's text in grid order; the
        // println shows the layout in the test output.
        assertEquals("Robot Sounds\nRobot Beep\nRobot Chirp\nRobot Buzz", screen.toString());
        ImageView artwork = activity.findViewById(R.id.artwork);
        // Glide sets the artwork asynchronously, so the main looper is pumped until a drawable
        // appears.
        host.runUntil("the artwork", () -> artwork.getDrawable() != null);
        // decoded as GlideConfiguration asks (Glide's own default would give RGB_565 for this opaque image)
        assertEquals(Bitmap.Config.ARGB_8888, ((GlideBitmapDrawable) artwork.getDrawable().getCurrent()).getBitmap().getConfig());

        // the next start loads the saved file
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(null);
        // With the in-memory playlist cleared, this launch has to read the file saved above, so
        // the status turns FRESH.
        Audioplayer_1598173340_7aacabcdc7 next = launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1598173340_7aacabcdc7_PlaylistManager.readStatus(host.app));
        assertEquals("Robot Buzz", tile(next, 2).getText().toString());
    }

    @Test
    public void tapPlaysTrackAndShowsItsInfo() throws Exception {
        Audioplayer_1598173340_7aacabcdc7 activity = launch();
        // Track 0 of the built-in list is robot_beep, as the played file below confirms.
        AudioItem beep = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist().tracks.get(0);
        // the tags of the file, as the device's retriever reads them
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, AudioService.getTrackUri(activity, beep, null)),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Robot Sounds");
        // This is the same instance Host hands started intents to, so its player and track fields
        // follow the clicks.
        AudioService audio = host.service(AudioService.class);

        tile(activity, 0).performClick();
        // Playback and the tag lookup finish separately, so the test waits for both.
        host.runUntil("the info", () -> activity.infoReady && audio.player.isPlaying());
        assertEquals("robot_beep", audio.track.file);
        // The now-playing text joins the title and the artist tag with " - ".
        assertEquals("Robot Beep - Robot Sounds", text(activity, R.id.now_playing));

        tile(activity, 1).performClick();
        // No metadata is registered for the second track; the test expects the error string while
        // the track still plays and the now-playing text falls back to the bare title.
        host.runUntil("the error", () -> activity.trackInfoError != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), activity.trackInfoError);
        assertEquals("robot_chirp", audio.track.file);
        assertEquals("Robot Chirp", text(activity, R.id.now_playing));
    }

    @Test
    public void remoteTrackDownloadsThenPlaysFromCache() throws Exception {
        // The same ogg that the app ships as a raw resource, read relative to the module
        // directory; the downloaded copy has to match it byte for byte.
        byte[] sound = Files.readAllBytes(new File("src/main/res/raw/robot_beep.ogg").toPath());
        HttpServer server = Host.serve(sound);
        String url = Host.url(server, "/voice.ogg");
        // A single track whose file is a URL, so playing it has to go through the download path.
        savePlaylist(new AudioItem(url, "Voice", "A remote voice", "audio/ogg"));
        Audioplayer_1598173340_7aacabcdc7 activity = launch();
        AudioService audio = host.service(AudioService.class);

        tile(activity, 0).performClick();
        host.runUntil("the download", () -> audio.track != null && audio.player.isPlaying());
        // The cache maps the URL to the local path it stored the download under.
        File stored = new File(activity.audioCache.getFilePath(url));
        assertArrayEquals(sound, Files.readAllBytes(stored.toPath()));
        // The player is given the local file, not the URL.
        assertEquals(DataSource.toDataSource(activity, android.net.Uri.fromFile(stored)), shadowOf(audio.player).getDataSource());
        // The cache index file has to exist before the restart, since the restarted app reloads
        // the cache from it.
        host.runUntil("the saved cache", () -> host.app.getFileStreamPath(Audioplayer_1598173340_7aacabcdc7.AUDIO_CACHE_FILE).exists());
        // With the server stopped, the later playback can only come from the stored file.
        server.stop(0);

        // after a restart the cache file is loaded again and the stored track plays at once
        host = new Host();
        Audioplayer_1598173340_7aacabcdc7 restarted = launch();
        // hasStoredFile turns true only once the saved cache file has been read back.
        host.runUntil("the loaded cache", () -> restarted.audioCache.hasStoredFile(url));
        AudioService restartedAudio = host.service(AudioService.class);
        tile(restarted, 0).performClick();
        // A single pump, with no waiting: the stored track is picked at once, and track.file still
        // holds the URL.
        host.pump();
        assertEquals(url, restartedAudio.track.file);
    }

    @Test
    public void longPressShowsDetailsTitleOnlyOrFailure() throws Exception {
        // Three cases for the details: a local track with an album tag, a remote track that was
        // never downloaded, and a local track whose tag read throws.
        savePlaylist(new AudioItem("robot_beep", "Beep", "Short", "audio/ogg"),
                new AudioItem("https://127.0.0.1/not-downloaded.ogg", "Voice", "Not stored yet", "audio/ogg"),
                new AudioItem("robot_chirp", "Chirp", "Rising", "audio/ogg"));
        Audioplayer_1598173340_7aacabcdc7 activity = launch();
        AudioItem beep = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist().tracks.get(0);
        AudioItem chirp = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist().tracks.get(2);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, AudioService.getTrackUri(activity, beep, null)),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Robot Voice");
        // The retriever throws for the chirp's data source, which sends that long press down the
        // failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(activity, AudioService.getTrackUri(activity, chirp, null)),
                new IllegalArgumentException("unreadable"));

        tile(activity, 0).performLongClick();
        host.runUntil("the details", () -> activity.infoReady);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        assertEquals("Beep", ((TextView) details.findViewById(R.id.info_title)).getText().toString());
        assertEquals("Robot Voice", ((TextView) details.findViewById(R.id.info_album)).getText().toString());
        assertEquals("Short", ((TextView) details.findViewById(R.id.info_description)).getText().toString());

        // Reset so that the next wait sees the result for the next tile and not this one.
        activity.infoReady = false;
        // Robolectric's showDialog prepares a dialog only when it creates it
        activity.removeDialog(2);
        tile(activity, 1).performLongClick();
        host.runUntil("the title-only details", () -> activity.infoReady);
        details = ShadowDialog.getLatestDialog();
        assertEquals("Voice", ((TextView) details.findViewById(R.id.info_title)).getText().toString());
        // The remote track has no stored file to read tags from, so the album is empty while the
        // title and description come from the playlist.
        assertEquals("", ((TextView) details.findViewById(R.id.info_album)).getText().toString());
        assertEquals("Not stored yet", ((TextView) details.findViewById(R.id.info_description)).getText().toString());

        tile(activity, 2).performLongClick();
        // A failed tag read shows a toast instead of the dialog.
        host.runUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gridTakesTheColumnCountClosestToTheTargetWidth() {
        RecyclerView view = new RecyclerView(host.app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(host.app, 2);
        // The field is set directly so that computeSpanCount can read the view's width without the
        // manager being attached.
        manager.recyclerViewRef = new WeakReference<>(view);
        // 480 px target for 2 columns = 240 px each; 1080 px: 5 columns of 216 come closest
        view.layout(0, 0, 1080, 500);
        // Each column should be near 240 px: 4 columns give 270 px (30 off), 5 give 216 px (24
        // off) and 6 give 180 px (60 off), so 5 wins.
        assertEquals(5, manager.computeSpanCount(2));
        // a 500 px grid keeps the 2 asked for
        view.layout(0, 0, 500, 500);
        // 2 columns give 250 px (10 off) and 3 give about 167 px (73 off), so 2 stays.
        assertEquals(2, manager.computeSpanCount(2));
        // before the first layout the count stays as asked
        view.layout(0, 0, 0, 0);
        // At width 0 there is nothing to divide, so the requested count comes back unchanged.
        assertEquals(3, manager.computeSpanCount(3));
        // each attach starts again from the 2 asked for, not from the count it took
        view.layout(0, 0, 1080, 500);
        manager.onAttachedToWindow(view);
        manager.onAttachedToWindow(view);
        // Two attaches still give 5, so the second one didn't start from the 5 left by the first.
        assertEquals(5, manager.getSpanCount());
    }
}
