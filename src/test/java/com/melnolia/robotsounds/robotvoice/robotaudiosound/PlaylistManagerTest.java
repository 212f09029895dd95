/*
 * Tests two playlist manager services, driving them with start intents through Host and checking
 * the local broadcasts they send, the status they store and the playlist each holds in a static
 * field. Each action of the first manager (save, load, expand and cancel) is run and awaited by
 * its broadcast. Its loads go through either createLoadIntent, which takes a file of any age, or a
 * bare ACTION_LOAD intent, which turns down a file two days old. Several tests then start
 * AudioService with ACTION_PLAY and a track index to check that it plays from whichever playlist
 * was last loaded or expanded. The last test runs save, load, expand and a failed load on the
 * other manager, whose static playlist and broadcast names are its own.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The component every intent for the first manager is aimed at.
     */
    private static final Class<Audioplayer_1598173340_7aacabcdc7_PlaylistManager> MANAGER = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.class;

    private Host host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The two kinds of failure, NOT_LOADED and ERROR, are recorded as well, so either one can
        // be awaited; the last test adds its own recorder for the other manager.
        broadcasts = host.record(MANAGER_LOADED, MANAGER_NOT_LOADED, MANAGER_EXPANDED, MANAGER_SAVED, MANAGER_ERROR);
    }

    private static final String MANAGER_LOADED = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_LOADED;
    private static final String MANAGER_NOT_LOADED = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String MANAGER_EXPANDED = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED;
    private static final String MANAGER_SAVED = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_SAVED;
    private static final String MANAGER_ERROR = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_ERROR;

    /**
     * Fixed metadata with id "robots"; track i gets "Title i" and "Description i", so
     * playlist("robot_beep", "robot_buzz") gives track 1 the title "Title 1".
     */
    private static Playlist playlist(String... files) {
        AudioItem[] tracks = new AudioItem[files.length];
        for (int i = 0; i < files.length; i++) {
            tracks[i] = new AudioItem(files[i], "Title " + i, "Description " + i, "audio/ogg");
        }
        return new Playlist("robots", "Robots", "All robots", "Effects", "Someone", "artwork", Arrays.asList(tracks));
    }

    /**
     * The file name may be null or empty, which the tests use to reach the error paths.
     */
    private Intent intent(String action, String filename) {
        Intent intent = new Intent(action, null, host.app, MANAGER);
        return intent.putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * The JSON breaks off inside the tracks array, so parsing fails; mode 0 is MODE_PRIVATE, which
     * replaces any earlier content.
     */
    private void writeUnparsable(String filename) throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(filename, 0)) {
            out.write("{\"id\": \"robots\", \"tracks\": [".getBytes());
        }
    }

    /**
     * Clearing first makes the wait match this run's broadcast, not a leftover from an earlier
     * step.
     */
    private Intent run(Intent intent, String expectedBroadcast) throws Exception {
        broadcasts.clear();
        host.start(intent);
        return host.awaitBroadcast(broadcasts, expectedBroadcast);
    }

    private PlaylistStatus status() {
        return Audioplayer_1598173340_7aacabcdc7_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void savedPlaylistLoadsFreshAndAudioServicePlaysFromIt() throws Exception {
        // Save writes the statically held playlist, so that playlist has to be set first.
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(playlist("robot_beep", "robot_buzz"));
        run(intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_SAVE, "list.json"), MANAGER_SAVED);
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so that the loaded result can only come from the file.
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(null);
        Intent loaded = run(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.createLoadIntent(host.app, "list.json"), MANAGER_LOADED);
        assertEquals("robots", loaded.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist();
        assertEquals("Robots", playlist.name);
        assertEquals("robot_buzz", playlist.tracks.get(1).file);
        assertEquals("Description 1", playlist.tracks.get(1).description);

        // Host runs onStartCommand before start returns, so the track is already set here; index 1
        // is the track titled "Title 1".
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 1));
        assertEquals("Title 1", host.service(AudioService.class).track.title);
    }

    @Test
    public void loadWithoutUsableFileIsNotLoaded() throws Exception {
        // none.json is never written, so the load reports NOT_FOUND.
        Intent missing = run(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.createLoadIntent(host.app, "none.json"), MANAGER_NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_STATUS));

        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(playlist("robot_beep"));
        run(intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_SAVE, "old.json"), MANAGER_SAVED);
        File old = host.app.getFileStreamPath("old.json");
        // Two days is 2 × 86400000 ms; an ACTION_LOAD intent with no other extras turns the file
        // down as STALE.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        Intent stale = run(intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_LOAD, "old.json"), MANAGER_NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_STATUS));
        // a max age of 0 takes the same file however old it is
        run(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.createLoadIntent(host.app, "old.json"), MANAGER_LOADED);

        writeUnparsable("broken.json");
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(null);
        run(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.createLoadIntent(host.app, "broken.json"), MANAGER_NOT_LOADED);
        // A file that can't be parsed leaves no playlist behind, not a partial one.
        assertEquals(null, Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist());

        // An empty name is an ERROR broadcast rather than NOT_LOADED, with the status
        // ERROR_LOADING.
        Intent noName = run(intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_LOAD, ""), MANAGER_ERROR);
        assertEquals("ERROR_LOADING", noName.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_STATUS));
    }

    @Test
    public void expandFromResourcesSavesAndLoadsBack() throws Exception {
        // Expanding with no file name and no resource ids ends with ERROR_EXPANDING.
        Intent none = run(intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_EXPAND, null), MANAGER_ERROR);
        assertEquals("ERROR_EXPANDING", none.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_STATUS));

        // The source has no tracks; expanding fills them from the resource arrays and keeps its
        // name and description.
        Playlist source = new Playlist("robots", "Robots", "All robots", "Effects", "Someone", "artwork", Collections.<AudioItem>emptyList());
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(source);
        // AudioService gets the same playlist object that a load would hand it.
        AudioService.onPlaylistLoaded(source);
        Intent expand = intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_EXPAND, "expanded.json")
                .putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types)
                .putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        // SAVED is the last broadcast, and EXPANDED comes first in the list, so the playlist is
        // expanded before it is saved.
        run(expand, MANAGER_SAVED);
        assertEquals(MANAGER_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist();
        assertEquals("Robots", expanded.name);
        assertEquals("All robots", expanded.description);
        // Titles follow the resource array's order.
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.track_titles)), titles(expanded));

        // the service plays from the expanded playlist
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        // Index 2 of the expanded tracks is robot_buzz.
        assertEquals("robot_buzz", host.service(AudioService.class).track.file);

        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(null);
        run(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.createLoadIntent(host.app, "expanded.json"), MANAGER_LOADED);
        assertEquals(titles(expanded), titles(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist()));
        // Once the load is done, the manager no longer reports itself as loading.
        assertFalse(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.isLoading(host.app));
    }

    @Test
    public void cancelEndsLoadAndExpand() throws Exception {
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(playlist("robot_beep"));
        run(intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_SAVE, "list.json"), MANAGER_SAVED);

        // The cancel is sent while nothing is running; the test expects the next load and the next
        // expand to end as cancelled all the same.
        host.start(new Intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_CANCEL, null, host.app, MANAGER));
        Intent load = run(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.createLoadIntent(host.app, "list.json"), MANAGER_ERROR);
        assertEquals("CANCELLED_LOADING", load.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_STATUS));
        Intent expand = run(intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_EXPAND, null), MANAGER_ERROR);
        assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_STATUS));
        // The cancelled expand still reports the id of the playlist that is held.
        assertEquals("robots", expand.getStringExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_PLAYLIST_ID));
    }

    @Test
    public void otherManagerLoadsExpandsAndReportsAFailedLoad() throws Exception {
        // This manager keeps its playlist in its own static field, separate from the first
        // manager's.
        Audioplayer_1597827316_80903c6dac_PlaylistManager.setCurrentPlaylist(playlist("robot_chirp"));
        // Its broadcast names differ, so a new recorder replaces the list; the recorder made in
        // setUp keeps filling the old one.
        broadcasts = host.record(Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED,
                Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED,
                Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        host.start(new Intent(Audioplayer_1597827316_80903c6dac_PlaylistManager.ACTION_SAVE, null, host.app, Audioplayer_1597827316_80903c6dac_PlaylistManager.class)
                .putExtra(Audioplayer_1597827316_80903c6dac_PlaylistManager.EXTRA_FILENAME, "other.json"));
        host.awaitBroadcast(broadcasts, Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);

        Audioplayer_1597827316_80903c6dac_PlaylistManager.setCurrentPlaylist(null);
        // buildLoadIntent plays the part that createLoadIntent plays for the first manager.
        host.start(Audioplayer_1597827316_80903c6dac_PlaylistManager.buildLoadIntent(host.app, "other.json"));
        host.awaitBroadcast(broadcasts, Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        assertEquals("robot_chirp", Audioplayer_1597827316_80903c6dac_PlaylistManager.getCurrentPlaylist().tracks.get(0).file);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1597827316_80903c6dac_PlaylistManager.readStatus(host.app));

        // AudioService plays index 0 from this manager's loaded playlist.
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertEquals("robot_chirp", host.service(AudioService.class).track.file);

        // the service plays from the expanded playlist
        host.start(new Intent(Audioplayer_1597827316_80903c6dac_PlaylistManager.ACTION_EXPAND, null, host.app, Audioplayer_1597827316_80903c6dac_PlaylistManager.class)
                .putExtra(Audioplayer_1597827316_80903c6dac_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(Audioplayer_1597827316_80903c6dac_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(Audioplayer_1597827316_80903c6dac_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(Audioplayer_1597827316_80903c6dac_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types));
        // No save extra is given, so only EXPANDED is awaited.
        host.awaitBroadcast(broadcasts, Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        host.start(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        assertEquals("robot_buzz", host.service(AudioService.class).track.file);

        // a file that can't be parsed is an error, and loading is over
        writeUnparsable("broken.json");
        host.start(Audioplayer_1597827316_80903c6dac_PlaylistManager.buildLoadIntent(host.app, "broken.json"));
        // A parse failure is reported as NOT_LOADED with the status ERROR_LOADING.
        Intent broken = host.awaitBroadcast(broadcasts, Audioplayer_1597827316_80903c6dac_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        assertEquals("ERROR_LOADING", broken.getStringExtra(Audioplayer_1597827316_80903c6dac_PlaylistManager.EXTRA_STATUS));
        // After the failure the manager reports that it is neither loading nor expanding.
        assertFalse(Audioplayer_1597827316_80903c6dac_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    /**
     * Titles in track order, so two playlists compare equal only if their tracks line up.
     */
    private static List<String> titles(Playlist playlist) {
        String[] titles = new String[playlist.tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = playlist.tracks.get(i).title;
        }
        return Arrays.asList(titles);
    }
}
