package com.melnolia.robotsounds.robotvoice.robotaudiosound;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under a file name to that file and broadcasts SAVED or ERROR with
 * the file name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.melnolia.robotsounds.robotvoice.robotaudiosound.extra.FILENAME";

    static final String ACTION_SAVED = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.SAVED";
    static final String ACTION_ERROR = "com.melnolia.robotsounds.robotvoice.robotaudiosound.AudioCacheSaver.broadcast.ERROR";

    /**
     * Differs from AudioCacheUpdater's 2 so the two services' foreground notifications don't
     * replace each other.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts the service in the foreground with a notification on the "audio_cache" channel.
     */
    static void showForegroundNotification(Service service, int notificationId) {
        // From Android O on, the "audio_cache" channel has to exist for this notification to be
        // posted.
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(service.getString(R.string.status_downloading))
            .build();
        service.startForeground(notificationId, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start comes from startForegroundService, so each one answers with startForeground.
        showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // ERROR stays unless a write succeeds; having no registered cache under the name also
        // reports it.
        String action = ACTION_ERROR;
        // Only a cache registered with AudioCacheService is written; this service never reads the
        // file.
        AudioCacheMap cache = AudioCacheService.findCache(filename);
        if (cache != null) {
            try {
                cache.write(this, filename);
                action = ACTION_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
