/*
 * Reads a media file's title, artist, album and genre on a new background thread and hands the
 * result back through a Handler on the main looper, so each Listener callback runs on the main
 * thread. fetch reports either a TrackInfo or an error message with one of the three codes.
 * fetchDetails turns that into a DetailsListener answer, with null details for a file without
 * metadata and the Runnable for the other failures.
 */
package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads a track's embedded metadata off the main thread and answers on the main thread.
 */
final class TrackInfoFetcher {

    /**
     * The file can't be opened.
     */
    static final int ERROR_UNREADABLE = -1;
    /**
     * Reading the metadata failed.
     */
    static final int ERROR_FAILED = -2;
    /**
     * The file holds no metadata.
     */
    static final int ERROR_NO_METADATA = -3;

    interface Listener {

        void onTrackInfo(TrackInfo info);

        void onError(String error, int code);
    }

    private TrackInfoFetcher() {
    }

    static void fetch(Context context, final Uri uri, final Listener listener) {
        // The thread holds the application context, not the caller's context, which may be
        // shorter-lived.
        final Context appContext = context.getApplicationContext();
        // Bound to the main looper whichever thread calls fetch, so the result is posted to the
        // main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfo info = null;
                // Stays 0 when metadata is found; the listener then gets onTrackInfo and never
                // sees it.
                int code = 0;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(appContext, uri);
                    info = new TrackInfo(
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                    // One non-null tag is enough; only a file with none of the four counts as
                    // having no metadata.
                    if (info.title == null && info.artist == null && info.album == null && info.genre == null) {
                        info = null;
                        code = ERROR_NO_METADATA;
                    }
                } catch (IllegalArgumentException | SecurityException e) {
                    // Caught before RuntimeException, so a URI that can't be opened or read is
                    // told apart from other failures of the retriever.
                    code = ERROR_UNREADABLE;
                } catch (RuntimeException e) {
                    code = ERROR_FAILED;
                } finally {
                    try {
                        // Released on every path; a failure here is only printed, so the result is
                        // still posted.
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Final copies so the posted Runnable can capture them.
                final TrackInfo result = info;
                final int errorCode = code;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onTrackInfo(result);
                        } else {
                            // The message is the same for each error; the code tells the cases
                            // apart.
                            listener.onError(appContext.getString(R.string.unable_to_get_track_info), errorCode);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Hands the details to detailsListener, null where the file has no metadata; onFailure runs
     * when the file can't be read.
     */
    static void fetchDetails(Context context, Uri uri, final DetailsListener detailsListener, final Runnable onFailure) {
        fetch(context, uri, new Listener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                detailsListener.onDetails(info);
            }

            @Override
            public void onError(String error, int code) {
                // Only ERROR_NO_METADATA becomes a null answer; ERROR_UNREADABLE and ERROR_FAILED
                // run onFailure.
                if (code == ERROR_NO_METADATA) {
                    detailsListener.onDetails(null);
                } else {
                    onFailure.run();
                }
            }
        });
    }
}
