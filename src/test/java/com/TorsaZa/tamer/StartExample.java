package com.TorsaZa.tamer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Starts the app under Robolectric, its Android host here: AudioCacheService with START; with
 * -Durl, a DOWNLOAD of that URL and a SAVE_CACHE; with -Dplaylist, a copy of that playlist file
 * into the app's files and the PlaylistManager's load of it. Prints each local broadcast with its
 * extras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // START always runs first, before any download or playlist load.
        host.start(new Intent("com.example.tamer.AudioCache.action.START").setClass(host.app, AudioCacheService.class));

        // An empty value skips the download and the cache save.
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            host.start(new Intent("com.example.tamer.AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra("com.example.tamer.extra.FROM_URI", url));
            host.start(new Intent("com.example.tamer.AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra("com.example.tamer.extra.FILENAME", "audio.cache"));
        }

        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            File file = new File(playlist);
            // The manager loads by file name from the app's files folder, so the copy keeps the
            // name. Replacing lets repeated runs reuse the folder.
            Files.copy(file.toPath(), new File(host.app.getFilesDir(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            host.start(Audioplayer_1600535756_af6ce27c80_PlaylistManager.createLoadIntent(host.app, file.getName()));
        }

        // Broadcasts sent during close() come after this loop and are not printed.
        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        host.close();
    }
}
