package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a track of the current playlist with MediaPlayer: a local track from its raw resource, a
 * remote one from its file in the audio cache.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    static final String ACTION_PLAY = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioService.action.STOP";
    static final String EXTRA_TRACK_INDEX = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.TRACK_INDEX";
    /**
     * Cache file whose map holds the downloaded remote tracks.
     */
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.AUDIO_CACHE_FILENAME";

    /**
     * The playlist played from, as a manager hands it on; while it is null, the screen manager's
     * loaded playlist is taken at the next play request.
     */
    private static volatile Playlist playlist;

    /**
     * Non-null only between play and stop, so at most one MediaPlayer is held at a time.
     */
    MediaPlayer player;
    AudioItem track;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * The track's local source: its raw resource, or for a remote track its cached file (null
     * when it has none).
     */
    static Uri getTrackUri(Context context, AudioItem item, String cachedPath) {
        if (item.isRemote()) {
            // A remote track with no cached path gives null, and play then returns without sound.
            return cachedPath != null && cachedPath.length() > 0 ? Uri.fromFile(new File(cachedPath)) : null;
        }
        int resId = context.getResources().getIdentifier(item.file, "raw", context.getPackageName());
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            // A missing index extra reads as -1, which play rejects.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        } else if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stop();
        }
        // After the process is killed, the service isn't restarted with a null intent to resume
        // playback.
        return START_NOT_STICKY;
    }

    private void play(int index, String cacheFilename) {
        // Stops first, so even a rejected request ends the current track.
        stop();
        if (playlist == null) {
            playlist = Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist();
        }
        // Copied once so a playlist swapped in meanwhile can't change between the bounds check and
        // get.
        Playlist current = playlist;
        if (current == null || index < 0 || index >= current.tracks.size()) {
            return;
        }
        AudioItem item = current.tracks.get(index);
        // An unregistered cache file name gives null, and a remote track then isn't played.
        AudioCacheMap cache = AudioCacheService.findCache(cacheFilename);
        Uri uri = getTrackUri(this, item, item.isRemote() && cache != null ? cache.getFilePath(item.file) : null);
        if (uri == null) {
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(this, uri);
            player.prepareAsync();
            // Set only once setDataSource has succeeded.
            track = item;
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        track = null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Starting waits until here because prepareAsync returns before the player is ready.
        mediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stop();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
