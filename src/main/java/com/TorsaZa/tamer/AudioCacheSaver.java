package com.TorsaZa.tamer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under a file name to that file in the app's files, and
 * broadcasts SAVED or ERROR with the file name.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // onHandleIntent
    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so go foreground while saving
        startForeground(R.id.audio_cache_saver_notification, getWorkNotification(this));

        // Find the registered cache map
        final String fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");
        // Only a registered map can be saved. An unknown name gives ERROR without touching the
        // file.
        AudioCacheMap cache = AudioCacheService.findCache(fileName);

        // Write it
        String action = "com.example.tamer.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            try {
                // A folder in place of the file, or any other write failure, ends in ERROR.
                cache.write(getFileStreamPath(fileName));
                action = "com.example.tamer.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as an error
            }
        }

        // Broadcast the result with the extras as given
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));

        // Passing true also removes the work notification.
        stopForeground(true);
    }

    // The notification that the saver and the updater show while they work
    static Notification getWorkNotification(Context context) {
        // Posts to the audio_cache channel, which must already exist for the notification to show.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .build();
    }
}
