package com.TorsaZa.tamer;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its Android host here: AudioCacheService with START; with
 * -Durl, a DOWNLOAD of that URL and a SAVE_CACHE; with -Dplaylist, the PlaylistManager's load of
 * that file. Prints each local broadcast with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        host.start(new Intent("com.example.tamer.AudioCache.action.START").setClass(host.app, AudioCacheService.class));

        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            host.start(new Intent("com.example.tamer.AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra("com.example.tamer.extra.FROM_URI", url));
            host.start(new Intent("com.example.tamer.AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra("com.example.tamer.extra.FILENAME", "audio.cache"));
        }

        String playlist = System.getProperty("playlist", "");
        if (!playlist.isEmpty()) {
            host.start(Audioplayer_1600535756_af6ce27c80_PlaylistManager.createLoadIntent(host.app, playlist));
        }

        for (Intent intent : host.broadcasts) {
            System.out.println(intent.getAction() + " " + intent.getExtras());
        }
        host.close();
    }
}
