package com.TorsaZa.tamer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new cache map, registers it under the file name,
 * and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and MERGE_AND_DELETE as given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    // onHandleIntent
    @Override
    protected void onHandleIntent(Intent intent) {
        // The extras go back unchanged in the broadcast, so the receiver learns FILENAME and
        // MERGE_AND_DELETE from it.
        final String fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

        // Read and register the map
        String action;
        // FileNotFoundException must be caught before IOException, its superclass, or a missing
        // file would be reported as ERROR.
        try {
            // A successful read replaces any map registered under this name; a failed read
            // registers nothing.
            AudioCacheService.registerCache(fileName,
                AudioCacheMap.read(getFileStreamPath(fileName), AudioCacheService.getDefaultCacheSize()));
            action = "com.example.tamer.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.example.tamer.AudioCacheLoader.broadcast.ERROR";
        }

        // Broadcast the result with the extras as given
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
