package com.TorsaZa.tamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric runs the Android services and broadcasts on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String ACTION = "com.example.tamer.AudioCache.action.";
    private static final String EXTRA = "com.example.tamer.extra.";

    private HttpServer server;
    private String base;
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Audio at any path; an HTML page under /page; 404 under /missing
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio at " + path).getBytes(StandardCharsets.UTF_8);
            // The charset parameter checks that parameters are stripped before text/html is
            // matched.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Port 0 let the system choose a free port, so base is read from the started server.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        host = new ServiceHost();
        host.start(intent("START"));
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        server.stop(0);
    }

    private Intent intent(String action) {
        return new Intent(ACTION + action).setClass(host.app, AudioCacheService.class);
    }

    private Intent download(String path) {
        return intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + path);
    }

    // The worker services' results that each of the four receivers acts on
    private void sendWorkerResults() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(host.app);
        // DOWNLOADING and PROGRESS go to the downloader's receiver, and the rest go to the
        // saver's, updater's and loader's receivers.
        manager.sendBroadcast(new Intent("com.example.tamer.FileDownloader.broadcast.DOWNLOADING")
            .putExtra(EXTRA + "FROM_URI", "u").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        manager.sendBroadcast(new Intent("com.example.tamer.AudioCacheSaver.broadcast.SAVED").putExtra(EXTRA + "FILENAME", ""));
        manager.sendBroadcast(new Intent("com.example.tamer.AudioCacheUpdater.broadcast.SAVED").putExtra(EXTRA + "KEY", "u"));
        manager.sendBroadcast(new Intent("com.example.tamer.FileDownloader.broadcast.PROGRESS")
            .putExtra(EXTRA + "FROM_URI", "u").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "")
            .putExtra(EXTRA + "TO_PATH", "/cache/u.mp3").putExtra(EXTRA + "PROGRESS_BYTES", 5L).putExtra(EXTRA + "TOTAL_BYTES", 10L));
        // MERGE_AND_DELETE with a missing file is what records notfound_gone, which markedNotFound
        // checks.
        manager.sendBroadcast(new Intent("com.example.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND")
            .putExtra(EXTRA + "FILENAME", "gone").putExtra(EXTRA + "MERGE_AND_DELETE", true));
    }

    private boolean markedNotFound() {
        return host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone", false);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void startRegistersTheFourReceivers() throws Exception {
        sendWorkerResults();
        host.run();

        assertEquals(Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "SAVED", "DOWNLOADED"), host.actions());
        assertTrue(markedNotFound());
        Bundle progress = shadowOf(host.app.getSystemService(NotificationManager.class))
            .getNotification(R.id.audio_download_notification).extras;
        // The text is the file name from TO_PATH, and the bar shows 5 of 10 bytes.
        assertEquals("u.mp3", progress.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(5, progress.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(10, progress.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void downloadsIntoTheCacheFolderAndAutoplays() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download("/one.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.start(download("/two.mp3"));

        List<String> statuses = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.hasExtra(EXTRA + "STATUS")) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Three statuses per download, with the second download starting only after the first has
        // ended.
        assertEquals(Collections.nCopies(2, Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED")),
            Arrays.asList(statuses.subList(0, 3), statuses.subList(3, 6)));
        for (String path : new String[] {"/one.mp3", "/two.mp3"}) {
            String filePath = service.getFilePath(base + path);
            assertTrue(filePath.startsWith(service.getCacheFolder()) && filePath.endsWith(".mp3"));
            assertEquals("audio at " + path, read(filePath));
            assertTrue(service.isCached(base + path));
        }
        assertEquals(service.getFilePath(base + "/two.mp3"), host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(base + "/two.mp3", host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // Only the first request asked to autoplay, so exactly one PLAY broadcast is sent.
        assertEquals("PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // The foreground notification is gone once both downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedFileIsNotDownloadedAgain() throws Exception {
        host.start(download("/one.mp3"));
        host.broadcasts.clear();
        host.start(download("/one.mp3"));

        // The second request downloads nothing and leaves the item READY.
        assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), host.actions());
        assertEquals(service.getFilePath(base + "/one.mp3"), host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(base + "/one.mp3").status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void httpErrorsAndRefusedTypesEndInErrorsAndLeaveNoFile() throws Exception {
        host.start(download("/missing.mp3"));
        assertTrue(host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        host.start(download("/page.mp3"));
        // The server answers /page with text/html, and the error names that type.
        assertTrue(host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(base + path).status);
            assertFalse(service.isCached(base + path));
            // Neither the destination nor its .part file may remain after a refusal.
            assertFalse(new File(service.getFilePath(base + path)).exists());
            assertFalse(new File(service.getTempPath(base + path)).exists());
        }
    }

    @Test
    public void downloadsForAnotherCacheFileEndWithTheUpdaterOrTheirError() throws Exception {
        AudioCacheService.registerCache("first.cache", new AudioCacheMap(8, null));
        AudioCacheService.registerCache("second.cache", new AudioCacheMap(8, null));
        service.switchCache("first.cache", false);
        service.download(base + "/one.mp3", false, false, null);
        service.download(base + "/missing.mp3", false, false, null);
        // Switched before the queue runs, so both downloads finish for a cache that is no longer
        // current.
        service.switchCache("second.cache", false);
        host.run();

        // The updater wrote the finished download into the file of first.cache.
        AudioCacheMap saved = AudioCacheMap.read(host.app.getFileStreamPath("first.cache"), 8);
        String path = host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertTrue(saved.isCached(base + "/one.mp3"));
        assertEquals(path, saved.getFilePath(base + "/one.mp3"));
        assertEquals("audio at /one.mp3", read(path));
        // The current map never hears of the download.
        assertFalse(service.isCached(base + "/one.mp3"));
        // Success and failure alike leave nothing pending.
        assertFalse(service.isPending(base + "/one.mp3") || service.isPending(base + "/missing.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSavedCacheIsLoadedBackAndReloaded() throws Exception {
        host.start(download("/one.mp3"));
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
        assertEquals("saved.cache", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        String path = service.getFilePath(base + "/one.mp3");

        // A new service instance, with the name gone from the registry
        host.stopServices();
        // Clears the name, so the switch must read the saved file.
        AudioCacheService.registerCache("saved.cache", null);
        host.start(intent("START"));
        service = host.service(AudioCacheService.class);
        service.switchCache("saved.cache", false);
        host.run();

        assertEquals("saved.cache", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(base + "/one.mp3"));
        assertEquals(path, service.getFilePath(base + "/one.mp3"));

        // LOAD_CACHE without a name reloads the current file, keeping what is in memory
        service.setPriority("in memory", 1);
        host.broadcasts.clear();
        host.start(intent("LOAD_CACHE"));
        assertEquals(Collections.singletonList("LOADED"), host.actions());
        assertTrue(service.isCached(base + "/one.mp3"));
        assertTrue(service.isPinned("in memory"));
    }

    @Test
    public void missingOrUnwritableCacheFilesAreErrors() throws Exception {
        host.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
        // A folder in the file's place makes the saver's write fail.
        assertTrue(host.app.getFileStreamPath("folder.cache").mkdirs());
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "folder.cache"));

        // A missing file and a failed write are both reported as ERROR.
        assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
    }

    @Test
    public void aChangeMadeBeforeASaveEndsIsSavedNextTime() throws Exception {
        service.saveCache("during.cache");
        Intent save = shadowOf(host.app).getNextStartedService();
        // The saver runs at once, by hand, instead of through the queue.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Keeps the change out of the millisecond in which the save ran.
        Thread.sleep(2);
        service.setStatus("during", CacheItem.CacheStatus.QUEUED);
        // ONLY_IF_CHANGED must still see the change and write it.
        host.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "during.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true));

        assertEquals(CacheItem.CacheStatus.QUEUED,
            AudioCacheMap.read(host.app.getFileStreamPath("during.cache"), 8).getItem("during").status);
    }

    @Test
    public void mergeAndDeleteFoldsAFileIntoTheCurrentCache() throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setFlag("old", true);
        old.write(host.app.getFileStreamPath("old.cache"));
        service.setFlag("current", true);

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
            .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        assertEquals("old.cache", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("old") && service.isCached("current"));
        // Merging deletes the file and drops its name from the registry.
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        assertNull(AudioCacheService.findCache("old.cache"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        host.start(download("/one.mp3"));
        String path = service.getFilePath(base + "/one.mp3");
        host.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", base + "/one.mp3"));

        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(base + "/one.mp3"));
        // A second delete has nothing to remove.
        assertFalse(service.delete(base + "/one.mp3"));
    }

    @Test
    public void aDeleteThatEndsAfterDestroyIsStillReported() throws Exception {
        host.start(download("/one.mp3"));
        String path = service.getFilePath(base + "/one.mp3");
        service.delete(base + "/one.mp3");
        // The delete ends after the services stop, and its report must still come.
        host.stopServices();

        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void evictionDeletesTheFileOrReportsThatItCannot() throws Exception {
        host.start(download("/one.mp3"));
        String path = service.getFilePath(base + "/one.mp3");
        File folder = new File(service.getCacheFolder(), "full");
        // A folder holding a file cannot be deleted, so its eviction must report failure.
        assertTrue(new File(folder, "inside").mkdirs());
        service.setStatus("folder", CacheItem.CacheStatus.READY);
        service.cache.setFilePath("folder", folder.getPath());
        // Filling the default size pushes the two oldest unpinned items, one.mp3 and folder, out.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("filler " + i, CacheItem.CacheStatus.READY);
        }
        host.run();

        assertEquals(base + "/one.mp3", host.last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals("Unable to delete " + folder.getPath(), host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // FILE carries the evicted key, not the path.
        assertEquals("folder", host.last("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundCallerUsesTheService() throws Exception {
        // onBind hands back the service itself through ServiceBinder.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(intent("BIND"))).getService();
        assertSame(service, bound);

        assertTrue(bound.requestDownload(base + "/one.mp3"));
        host.run();
        assertTrue(bound.isCached(base + "/one.mp3"));
        // The temp path is the file path plus FileDownloader's suffix.
        assertEquals(bound.getFilePath(base + "/one.mp3") + ".part", bound.getTempPath(base + "/one.mp3"));
        bound.setPriorityAndStatus(base + "/one.mp3", 2, CacheItem.CacheStatus.READY);
        assertTrue(bound.isPinned(base + "/one.mp3"));
        assertEquals(CacheItem.CacheStatus.READY, bound.getCacheItem(base + "/one.mp3").status);
        // Unknown keys give the shared empty item.
        assertSame(CacheItem.empty(), bound.getCacheItem("unknown"));
        AudioCacheService.registerCache("bound.cache", bound.cache);
        assertSame(bound.cache, AudioCacheService.findCache("bound.cache"));
    }

    @Test
    public void destroyUnregistersTheReceiversAndSavesChanges() throws Exception {
        AudioCacheService.registerCache("destroy.cache", new AudioCacheMap(8, null));
        service.switchCache("destroy.cache", false);
        service.setStatus("changed", CacheItem.CacheStatus.QUEUED);
        host.stopServices();
        host.broadcasts.clear();
        sendWorkerResults();
        host.run();

        // After destroy no receiver reacts, so nothing is broadcast or recorded.
        assertTrue(host.broadcasts.isEmpty());
        assertFalse(markedNotFound());
        // Destroy saved the unsaved change to the current cache file.
        assertEquals(CacheItem.CacheStatus.QUEUED,
            AudioCacheMap.read(host.app.getFileStreamPath("destroy.cache"), 8).getItem("changed").status);
    }

    @Test
    public void evictionKeepsPinnedItemsAndDropsTheLeastRecentlyUsed() {
        List<String> evicted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (url, filePath, success) -> evicted.add(url));
        map.setPriority("pinned", 1);
        map.setFlag("old", true);
        map.setFlag("new", true);
        // With capacity 2 holding pinned, old and new, pinned is skipped, so old, the oldest
        // unpinned item, goes.
        assertEquals(Collections.singletonList("old"), evicted);

        map.getItem("pinned");
        map.setPriority("pinned", 0);
        map.getItem("new");
        map.setFlag("newest", true);
        // getItem moves pinned behind new, setPriority unpins it, and getItem moves new last, so
        // adding newest leaves pinned least recently used.
        assertEquals(Arrays.asList("old", "pinned"), evicted);
    }

    @Test
    public void mergeAddsAndReplacesItems() {
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        loaded.setFilePath("both", "loaded path");
        loaded.setFilePath("loaded only", "kept");
        AudioCacheMap memory = new AudioCacheMap(8, null);
        memory.setFilePath("both", "memory path");
        memory.setFilePath("memory only", "added");
        loaded.merge(memory);

        // For a key in both maps, the merged-in map wins.
        assertArrayEquals(new String[] {"memory path", "kept", "added"}, new String[] {
            loaded.getFilePath("both"), loaded.getFilePath("loaded only"), loaded.getFilePath("memory only")});
    }
}
