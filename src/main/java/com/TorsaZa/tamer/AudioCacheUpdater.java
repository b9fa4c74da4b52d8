package com.TorsaZa.tamer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: sets the downloaded
 * flag and path of the key in that cache (the registered map, else the file itself) and saves it.
 * Broadcasts SAVED or ERROR with the extras as given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // onHandleIntent
    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SET_DOWNLOADED is known
        if (!"com.example.tamer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions return before going foreground or broadcasting.
            return;
        }

        // Started with startForegroundService, so go foreground while saving
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.getWorkNotification(this));

        final String fileName = intent.getStringExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.tamer.extra.KEY");
        final String path = intent.getStringExtra("com.example.tamer.extra.PATH");

        String action = "com.example.tamer.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The registered map, else the file
            File file = getFileStreamPath(fileName);
            // The registered map is preferred so that its unsaved changes are written too.
            // Otherwise the file is read, and a missing file ends in ERROR.
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                // A map read here is not registered, so it is gone once the file is written.
                cache = AudioCacheMap.read(file, AudioCacheService.getDefaultCacheSize());
            }

            // Set path and flag, then save
            cache.setFilePath(key, path);
            cache.setFlag(key, true);
            cache.write(file);
            action = "com.example.tamer.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            // Reported as an error
        }

        // Broadcast the result with the extras as given
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));

        stopForeground(true);
    }
}
