/*
 * Starts three things on create: a local receiver for the playlist manager's broadcasts, a binding
 * to AudioCacheService, and a load of the playlist file. A loaded or expanded playlist fills the
 * grid; a failed load makes a playlist from array resources instead. Playing goes through
 * AudioService. A remote track with no stored file is instead requested from the cache, with a
 * PendingIntent that carries the same play request for when the download is done. The info fields
 * are shared state: playTrack and the listener classes write them, and updateDisplay and
 * onPrepareDialog show them.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: the playlist's artwork and tracks in a grid, and the now-playing line. A tap
 * plays a track, a long press shows its info.
 */
public class Audioplayer_1598173340_7aacabcdc7 extends Activity {

    /**
     * Read on create, and written again after expandPlaylist.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String PLAYLIST_ID = "robot_sounds";
    /**
     * Selected on the cache binding and sent to AudioService, so both look up the same map.
     */
    static final String AUDIO_CACHE_FILE = "audio_cache.json";

    /**
     * Track details written by playTrack and the listener classes, shown by updateDisplay and
     * onPrepareDialog; clearTrackFields empties them.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoGenre = "";
    String infoNotes = "";
    String infoDescription = "";
    boolean infoReady;
    /**
     * Set by NowPlayingInfoListener for two error codes only; playTrack clears it.
     */
    String trackInfoError;

    /**
     * Null until the cache service connects and again after it disconnects, so every use checks
     * for null first.
     */
    AudioCacheApi audioCache;
    private final List<AudioItem> tracks = new ArrayList<>();
    private TrackAdapter adapter;
    private TextView playlistName;
    private TextView nowPlaying;
    private ImageView artwork;
    /**
     * True only if bindService succeeded, so onDestroy unbinds only in that case.
     */
    private boolean cacheBound;
    /**
     * The content of dialog 2, kept to fill it before it is shown.
     */
    private View infoView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED builds a playlist; LOADED and EXPANDED both show the manager's current
            // playlist.
            if (Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                showPlaylist(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder whose service implements AudioCacheApi. The cache
            // file is selected right away so later hasStoredFile and getFilePath calls read that
            // map.
            audioCache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
            audioCache.selectCacheFile(AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without a cache, remote tracks get no URI and no download request.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        playlistName = findViewById(R.id.playlist_name);
        nowPlaying = findViewById(R.id.now_playing);
        artwork = findViewById(R.id.artwork);
        DetachingRecyclerView trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.grid_columns)));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the load's result broadcast can't arrive
        // before there is a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding and loading run independently; if the playlist shows first, taps on remote
        // tracks do nothing until the cache connects.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    /**
     * No saved playlist could be loaded: a new one is made from the array resources and saved.
     */
    private void expandPlaylist() {
        // An empty-track playlist with the resource metadata becomes the loaded one; the artwork
        // is stored as a resource entry name, which showPlaylist resolves back with getIdentifier.
        Audioplayer_1598173340_7aacabcdc7_PlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_ID,
                getString(R.string.playlist_name), getString(R.string.playlist_description), getString(R.string.playlist_category),
                getString(R.string.playlist_author), getResources().getResourceEntryName(R.drawable.artwork), Collections.<AudioItem>emptyList()));
        // The manager gets the four array ids, which hold the track fields, and is asked to save
        // the result to PLAYLIST_FILE.
        Intent intent = new Intent(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1598173340_7aacabcdc7_PlaylistManager.class);
        intent.putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audioplayer_1598173340_7aacabcdc7_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        playlistName.setText(playlist.name);
        // The adapter reads only this list, so it is refilled before notifyDataSetChanged.
        tracks.clear();
        tracks.addAll(playlist.tracks);
        adapter.notifyDataSetChanged();
        // getIdentifier returns 0 for an unknown name; the artwork view then keeps its current
        // image.
        int artworkId = getResources().getIdentifier(playlist.artwork, "drawable", getPackageName());
        if (artworkId != 0) {
            Glide.with(this).load(artworkId).into(artwork);
        }
    }

    /**
     * The path of a remote track's downloaded file, or null while it has none.
     */
    private String getStoredPath(AudioItem item) {
        // hasStoredFile checks only the pin and the file name, so whether the file exists is
        // checked here.
        if (audioCache != null && audioCache.hasStoredFile(item.file)) {
            String path = audioCache.getFilePath(item.file);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private Uri getTrackUri(AudioItem item) {
        // Local tracks get a null path, which AudioService.getTrackUri ignores for them.
        return AudioService.getTrackUri(this, item, item.isRemote() ? getStoredPath(item) : null);
    }

    /**
     * Plays a track; a remote one that isn't stored yet is downloaded first and played once it is.
     */
    void playTrack(int index) {
        AudioItem item = tracks.get(index);
        // The now-playing line shows the playlist's title at once; the metadata listener may
        // refine it later.
        clearTrackFields();
        trackInfoError = null;
        infoTitle = item.title;
        infoDescription = item.description;
        updateDisplay();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        play.putExtra(AudioService.EXTRA_AUDIO_CACHE_FILENAME, AUDIO_CACHE_FILE);
        Uri uri = getTrackUri(item);
        // Only a remote track without an existing stored file gets a null URI.
        if (uri == null) {
            if (audioCache != null) {
                // The request code is the track index, so each track has its own PendingIntent,
                // and FLAG_UPDATE_CURRENT refreshes its extras; tapping track 4 twice reuses
                // request code 4. FLAG_IMMUTABLE is set only from API 23.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                // With no cache bound, the tap does nothing at all.
                audioCache.requestDownload(item.file, false, true, PendingIntent.getService(this, index, play, flags));
            }
            return;
        }
        startService(play);
        // Metadata is read from the same URI that AudioService plays.
        TrackInfoFetcher.fetch(this, uri, new NowPlayingInfoListener(this, item));
    }

    /**
     * Shows dialog 3 while the track's details are fetched, then dialog 2 with them.
     */
    void showTrackInfo(int index) {
        AudioItem item = tracks.get(index);
        // Each of the three callbacks below removes dialog 3 before doing anything else.
        showDialog(3);
        Uri uri = getTrackUri(item);
        if (uri == null) {
            // A remote track with no stored file has no metadata to read, so only its playlist
            // title and description are shown.
            runOnUiThread(new ShowTitleAndDescription(this, item));
        } else {
            TrackInfoFetcher.fetchDetails(this, uri, new TrackDetailsListener(this, item), new ShowInfoError(this));
        }
    }

    void applyTrackInfo(AudioItem item, TrackInfo info) {
        // Missing metadata falls back to the playlist title, and to "" for the other fields.
        infoTitle = info.title != null ? info.title : item.title;
        infoArtist = info.artist != null ? info.artist : "";
        infoAlbum = info.album != null ? info.album : "";
        infoGenre = info.genre != null ? info.genre : "";
        infoDescription = item.description;
        infoReady = true;
        updateDisplay();
    }

    void clearTrackFields() {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoGenre = "";
        infoNotes = "";
        infoDescription = "";
        infoReady = false;
    }

    /**
     * Shows the track fields in the now-playing line.
     */
    void updateDisplay() {
        // Example: title "Beep" and artist "Bot" give "Beep - Bot"; with an empty or null artist,
        // only "Beep".
        nowPlaying.setText(infoArtist != null && infoArtist.length() > 0 ? infoTitle + " - " + infoArtist : infoTitle);
    }

    /**
     * Stops what AudioService plays and empties the now-playing line.
     */
    void resetPlayback() {
        // AudioService releases its player when it gets ACTION_STOP.
        startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
        nowPlaying.setText("");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity caches a dialog created by showDialog until removeDialog, so infoView keeps
        // the inflated view for onPrepareDialog.
        if (id == 2) {
            infoView = getLayoutInflater().inflate(R.layout.track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.loading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs before every show, so the fields as they are at showDialog(2) are
        // displayed, not those from when the dialog was created.
        if (id == 2) {
            ((TextView) infoView.findViewById(R.id.info_title)).setText(infoTitle);
            ((TextView) infoView.findViewById(R.id.info_artist)).setText(infoArtist);
            ((TextView) infoView.findViewById(R.id.info_album)).setText(infoAlbum);
            ((TextView) infoView.findViewById(R.id.info_genre)).setText(infoGenre);
            ((TextView) infoView.findViewById(R.id.info_notes)).setText(infoNotes);
            ((TextView) infoView.findViewById(R.id.info_description)).setText(infoDescription);
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached; RecyclerView attaches
            // it.
            return new TrackHolder((TextView) getLayoutInflater().inflate(R.layout.track_item, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The adapter position indexes tracks directly.
            holder.title.setText(tracks.get(position).title);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final TextView title;

        TrackHolder(TextView title) {
            super(title);
            this.title = title;
            title.setOnClickListener(this);
            title.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            playTrack(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            showTrackInfo(getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    static final class NowPlayingInfoListener implements TrackInfoFetcher.Listener {

        final Audioplayer_1598173340_7aacabcdc7 outer;
        final AudioItem item;

        NowPlayingInfoListener(Audioplayer_1598173340_7aacabcdc7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo details) {
            outer.applyTrackInfo(item, details);
        }

        @Override
        public final void onError(String error, int code) {
            // Only ERROR_NO_METADATA and ERROR_UNREADABLE record the error text; all other codes
            // are ignored.
            if (code == TrackInfoFetcher.ERROR_NO_METADATA || code == TrackInfoFetcher.ERROR_UNREADABLE) {
                // The fields and display are left as they are; only the text is kept.
                outer.trackInfoError = error;
            }
        }
    }

    static final class TrackDetailsListener implements DetailsListener {
        final Audioplayer_1598173340_7aacabcdc7 outer;
        final AudioItem item;

        TrackDetailsListener(Audioplayer_1598173340_7aacabcdc7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onDetails(TrackInfo details) {
            // The title comes from the playlist item, unlike applyTrackInfo, which prefers the
            // metadata title.
            outer.removeDialog(3);
            outer.clearTrackFields();
            outer.infoTitle = item.title;
            if (details != null) {
                // These values may be null; updateDisplay checks the artist for null.
                outer.infoArtist = details.artist;
                outer.infoAlbum = details.album;
                outer.infoGenre = details.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoNotes = "";
            outer.infoDescription = item.description;
            outer.updateDisplay();
            outer.infoReady = true;
            // Runs after updateDisplay, so the now-playing line ends up empty and playback stops
            // while the dialog is shown.
            outer.resetPlayback();
            // Shows the fields set above through onPrepareDialog.
            outer.showDialog(2);
        }
    }

    static final class ShowTitleAndDescription implements Runnable {

        final Audioplayer_1598173340_7aacabcdc7 outer;
        final AudioItem item;

        ShowTitleAndDescription(Audioplayer_1598173340_7aacabcdc7 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.clearTrackFields();
            // Here the reset comes before updateDisplay, so the line keeps the track's title.
            outer.resetPlayback();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoNotes = "";
            outer.infoDescription = item.description;
            outer.updateDisplay();
            outer.infoReady = true;
            outer.showDialog(2);
        }

    }

    static final class ShowInfoError implements Runnable {

        final Audioplayer_1598173340_7aacabcdc7 outer;

        ShowInfoError(Audioplayer_1598173340_7aacabcdc7 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Only a toast; the info fields and dialog 2 are left untouched.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

    }
}
