package com.TorsaZa.tamer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that owns the active audio cache map, keeps a static registry of cache maps keyed by
 * cache file name, and hands loading, saving, downloading and updating to other services whose
 * results arrive as local broadcasts.
 */
@SuppressWarnings({"unused"})
public class AudioCacheService extends Service implements CacheHost {

    // Current cache file name
    String currentFile = "";

    // File queued to load
    private String queuedLoadFile = "";

    // Map of registered cache maps
    private static Map<String, AudioCacheMap> cacheMaps;

    // Pending downloads
    private Set<String> pendingDownloads;

    // Cache file removal listener
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        // Eviction of an item from the cache map is reported as a delete broadcast on success, or
        // as an error broadcast naming the file that could not be removed.
        @Override
        public final void onEvicted(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
                return;
            }
            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    // Cache map
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

    // Last time the cache changed
    private long lastChangeTime;
    // Last time the cache saved
    private long lastSaveTime;
    // Time the running save started
    private long saveStartTime;

    // Cache status update listener
    private CacheHost.StatusListener cacheStatusListener =
        new CacheHost.StatusListener() {
            // Every status change stamps lastChangeTime, so needsSave() turns true until the SAVED
            // broadcast of a save started after it moves lastSaveTime past it.
            @Override
            public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {

                // Remember we have unsaved changes
                lastChangeTime = System.currentTimeMillis();

                // Broadcast cache item status change
                Intent intent = new Intent();
                // Listeners get the status as the enum constant name, so renaming a CacheStatus
                // constant changes what they receive.
                intent.setAction("com.example.tamer.AudioCache.broadcast.STATUS_CHANGE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status change
                intent.putExtra("com.example.tamer.extra.STATUS", status.name());
                intent.putExtra("com.example.tamer.extra.FILE", uri);
                localBroadcastManager.sendBroadcast(intent);

                // Notify control's status listener
                if (statusListener != null) {
                    // The control's listener is called after the broadcast, on the same thread,
                    // and may be null.
                    statusListener.onStatusChanged(uri, status);
                }
            }
        };

    // Control's status listener
    private CacheHost.StatusListener statusListener;

    // Count of downloads started under the foreground notification; every path that ends a pending
    // download decrements it and clamps it at zero before stopping foreground.
    private int activeDownloads;

    // Receiver for update notifications
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Receiver for loader notifications
    private AudioCacheLoaderReceiver loaderReceiver;

    // Receiver for saver notifications
    private AudioCacheSaverReceiver saverReceiver;

    // Receiver for downloader notifications
    private FileDownloaderReceiver downloaderReceiver;

    // Local broadcast manager
    LocalBroadcastManager localBroadcastManager;

    // Notification manager
    private NotificationManager notificationManager;
    // Built lazily and reused, so progress updates change one notification instead of posting new
    // ones.
    private NotificationCompat.Builder notificationBuilder;

    // File name currently being saved
    private String savingFileName;
    // File name currently being loaded
    private String loadingFileName;

    // onCreate. Create local broadcast manager, receivers, etc...
    @Override
    public void onCreate() {
        // Call super.onCreate()
        super.onCreate();

        // Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Get notification manager
        notificationManager =
            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id passed to the builder in
            // getNotificationBuilder, or notifications on Oreo and later are not shown.
            NotificationChannel notificationChannel =
                new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // A low-importance, silent channel hidden from the lock screen, because it only
            // carries download progress.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Have an audio cache map at hand
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        }
        // Without this listener, status changes are neither broadcast nor counted as unsaved
        // changes.
        cache.statusListener = cacheStatusListener;

        // If we don't have a file downloader receiver
        if (downloaderReceiver == null) {

            // Filter for downloader receiver
            IntentFilter intentFilter = new IntentFilter("com.example.tamer.FileDownloader.broadcast.DOWNLOADED");
            // All five downloader actions go to one receiver, which tells them apart by action
            // string.
            intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Broadcast receiver for downloads
            downloaderReceiver = new FileDownloaderReceiver();
            // Each receiver is registered at most once per service instance because its field is
            // checked for null first; onDestroy unregisters it and sets it back to null.
            if (downloaderReceiver != null) {
                // Register receiver with local broadcast manager
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // If we don't have an cache saver receiver
        if (saverReceiver == null) {

            // Filter for saver receiver
            IntentFilter intentFilter = new IntentFilter("com.example.tamer.AudioCacheSaver.broadcast.SAVED");
            // The saver receiver only acts on broadcasts whose file name equals savingFileName, so
            // that field is reset to "" when the receiver is registered.
            intentFilter.addAction("com.example.tamer.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.tamer.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Broadcast receiver for saver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register receiver with local broadcast manager
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Initialize saving file name
                savingFileName = "";
            }
        }

        // If we don't have a loader receiver
        if (loaderReceiver == null) {

            // Filter for loader receiver
            IntentFilter intentFilter = new IntentFilter("com.example.tamer.AudioCacheLoader.broadcast.LOADED");
            // FILE_NOT_FOUND is handled apart from ERROR, because in merge-and-delete mode a
            // missing file is recorded in preferences and not reported.
            intentFilter.addAction("com.example.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.tamer.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.tamer.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Broadcast receiver for loader
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register receiver with local broadcast manager
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Initialize loading file name
                loadingFileName = "";
            }
        }

        // If we don't have an updater receiver
        if (updaterReceiver == null) {

            // Filter for updater receiver
            IntentFilter intentFilter = new IntentFilter("com.example.tamer.AudioCacheUpdater.broadcast.SAVED");
            // The updater reports SAVED once it has written the downloaded flag into a cache file
            // that is not the current one.
            intentFilter.addAction("com.example.tamer.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.tamer.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Broadcast receiver for updates
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register receiver with local broadcast manager
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    // onStartCommand
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This assumes a non-null intent carrying an action; with START_NOT_STICKY the system does
        // not restart the service with a null intent.
        final String action = intent.getAction();

        // Initialize
        if (action.equals("com.example.tamer.AudioCache.action.START")) {

            // START only brings the service up so the receivers are registered; nothing else is
            // done.
            return START_NOT_STICKY;
        }

        // Save cache if changed
        if (action.equals("com.example.tamer.AudioCache.action.SAVE_CACHE")) {
            String saveFile = intent.getStringExtra("com.example.tamer.extra.FILENAME");

            // An empty or missing file name falls back to the current cache file; if both are
            // empty, startSaver returns without saving.
            if ((saveFile == null || saveFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                saveFile = currentFile;
            }
            // A save happens if ONLY_IF_CHANGED is absent or false, or if there are changes newer
            // than the last completed save.
            if(!intent.getBooleanExtra("com.example.tamer.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(saveFile);
            }
            return START_NOT_STICKY;
        }

        // Load cache
        if (action.equals("com.example.tamer.AudioCache.action.LOAD_CACHE")) {
            String loadFile = intent.getStringExtra("com.example.tamer.extra.FILENAME");

            // The same fallback to currentFile as for saving; startLoader ignores empty names and
            // a file that is already loading.
            if ((loadFile == null || loadFile.length() == 0) && currentFile != null && currentFile.length() > 0) {
                loadFile = currentFile;
            }
            startLoader(loadFile);
            return START_NOT_STICKY;
        }

        // Set item
        if (action.equals("com.example.tamer.AudioCache.action.SET_ITEM")) {

            // SET_ITEM is accepted but does nothing here.
            return START_NOT_STICKY;
        }

        // Download
        if (action.equals("com.example.tamer.AudioCache.action.DOWNLOAD")) {
            // The extra holds the remote URI of the audio, which is also the key used in the cache
            // map.
            String fromUri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");

            // An OVERWRITE flag of true skips the already-cached check in download(); the
            // downloader itself is always told not to overwrite.
            download(fromUri, intent.getBooleanExtra("com.example.tamer.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.example.tamer.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.example.tamer.extra.AUTOPLAY_INTENT"));

            return START_NOT_STICKY;
        }

        // Delete
        if (action.equals("com.example.tamer.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");

            // The result is discarded; delete() reports its outcome through broadcasts.
            delete(fromUri);

            return START_NOT_STICKY;
        }

        // Unknown actions are ignored, and every action returns START_NOT_STICKY so the service is
        // not restarted on its own.
        return START_NOT_STICKY;
    }

    // getNotificationBuilder
    private NotificationCompat.Builder getNotificationBuilder() {

        // If no notification builder
        if (notificationBuilder == null) {

            // Build notification
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        // Return notification builder
        return notificationBuilder;
    }

    // showForegroundNotification
    private void showForegroundNotification(Notification notification) {

        // Update active downloads count
        activeDownloads++;

        // Show notification
        startForeground(R.id.audio_download_notification, notification);
    }

    // saveIfChanged
    private void saveIfChanged() {
        // If cache contents have changed
        if(needsSave()) {
            // Save
            startSaver(currentFile, cache);
        }
    }

    // saveCache
    final void saveCache(String file) {
        // Always saves the service's current cache map, under whatever file name is given.
        startSaver(file, cache);
    }

    // startSaver
    private void startSaver(String file, AudioCacheMap saveCache) {

        // If we don't have the file name, or the file name is the one being saved, or we don't have the cache
        if(file == null || file.length() <= 0 || saveCache == null || file.equals(savingFileName)) {
            // Give up
            return;
        }

        // Create save intent
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);

        // Register cache in current cache maps
        registerCache(file, saveCache);

        // Set file name
        saveIntent.putExtra("com.example.tamer.extra.FILENAME", file);

        // Remember file name being saved, and when
        savingFileName = file;
        saveStartTime = System.currentTimeMillis();

        // Start service
        ContextCompat.startForegroundService(this, saveIntent);
    }

    // startLoader
    final void startLoader(String loadFile) {
        // If we don't have the file name, or the file name is being loaded
        if(loadFile == null || loadFile.length() <= 0 || loadFile.equals(loadingFileName)) {
            // Give up
            return;
        }

        // Create loader intent
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

        // Set file name
        loaderIntent.putExtra("com.example.tamer.extra.FILENAME", loadFile);

        // Remember file name being loaded
        loadingFileName = loadFile;

        // Start service
        startService(loaderIntent);

        // If we had this file in the queued load file
        if(loadFile.equals(queuedLoadFile)) {
            // Clear queued load file
            queuedLoadFile = "";
        }
    }

    // Register local cache
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public static void registerCache(String cacheFileName, AudioCacheMap cache) {

        // If the cache file name is not specified
        if(cacheFileName == null || cacheFileName.length() <= 0) {
            // Do not register
            return;
        }

        // If we don't have cache maps registery
        if(cacheMaps == null) {
            // Create concurrent cache maps set
            cacheMaps = new ConcurrentHashMap<>();
        }

        // If we have a registery
        if(cacheMaps != null) {

            // If we have a cache
            if(cache != null) {
                // Register
                cacheMaps.put(cacheFileName, cache);
            }

            // Else, no cache
            else {

                // Unregister
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    // Find registered cache
    @SuppressWarnings({"WeakerAccess"})
    public static AudioCacheMap findCache(String cacheFileName) {

        // If the cache file name is not specified, or there is no registery
        if(cacheFileName == null || cacheFileName.length() <= 0 || cacheMaps == null) {
            // Return null
            return null;
        }

        // Else, return registered cache
        return cacheMaps.get(cacheFileName);
    }

    // Switch cache
    @SuppressWarnings({"UnusedParameters", "WeakerAccess"})
    final void switchCache(String file, boolean inMemory) {
        // Find registered cache
        AudioCacheMap newCache = findCache(file);

        // If no cache found that was previously registered
        if(newCache == null) {
            // Create a new cache
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            // New maps need the status listener set, or their changes go unnoticed by needsSave
            // and listeners.
            cache.statusListener = cacheStatusListener;

            // Register it
            registerCache(file, cache);

            // Start loading if it exists
            startLoader(file);
        }

        // Else, cache was found
        else {
            // A cache taken from the registry may carry listeners from an earlier service
            // instance, so both are replaced with this instance's listeners.
            newCache.evictionListener = evictionListener;
            newCache.statusListener = cacheStatusListener;
            // Merge old cache into new cache
            if(inMemory && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            // The previous map keeps its listeners pointing at this service even after it stops
            // being current.
            cache = newCache;
        }

        // Remember current file
        currentFile = file;
    }

    // needsSave
    private boolean needsSave() {
        // Times come from System.currentTimeMillis, so two changes in the same millisecond as a
        // save can leave an unsaved change undetected.
        return lastChangeTime > lastSaveTime;
    }

    // isPending
    final boolean isPending(String key) {
        // Null-safe: pendingDownloads is set to null whenever it becomes empty.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // addPendingDownload
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            // Created on demand and cleared to null once it is empty again, to hold no memory
            // while idle.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    // getDefaultCacheSize
    static int getDefaultCacheSize() {
        // Default capacity given to every AudioCacheMap this service creates.
        return 1024;
    }

    // On task removed
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Call super.onTaskRemoved
        super.onTaskRemoved(rootIntent);
    }

    // onLowMemory
    @Override
    public void onLowMemory() {

        // Call super.onLowMemory
        super.onLowMemory();
    }

    // onDestroy
    @Override
    public void onDestroy() {

        // Unregister downloads broadcast receiver
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so the broadcasts that save
            // produces are no longer received by this instance.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister savings broadcast receiver
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight names lets a later instance start saving or loading the same
            // files again.
            savingFileName = "";
        }

        // Unregister loading broadcast receiver
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        // Unregister update broadcast receiver
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // If there are unsaved changes to cache
        saveIfChanged();

        // If we have a cache
        if (cache != null) {
            // The listeners are detached because the map may stay in the static registry after
            // this service is gone.
            cache.statusListener = null;
            cache.evictionListener = null;
        }

        // Clear cache
        cache = null;

        // Call super.onDestroy
        super.onDestroy();
    }

    // Binding clients get a binder that wraps this service instance.
    @Override
    public IBinder onBind(Intent intent) {

        // Bind
        return new ServiceBinder<>(this);
    }

    // Returning true asks the system to call onRebind for later binds.
    @Override
    public boolean onUnbind(Intent intent) {

        // Unbind
        return true;
    }

    // AudioCacheUpdaterReceiver
    @SuppressWarnings({"WeakerAccess", "UnusedParameters"})
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        // onReceive
        @Override
        public void onReceive(Context context, Intent intent)  {

            // Get intent, action, extras
            final String action = intent.getAction();

            // If update saved
            if ("com.example.tamer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                // Get key
                final String key = intent.getStringExtra("com.example.tamer.extra.KEY");

                // If we have the file uri
                if (key != null && key.length() > 0) {

                    // Get to path
                    final String path = intent.getStringExtra("com.example.tamer.extra.PATH");

                    // If autoplay requested
                    if (intent.getBooleanExtra("com.example.tamer.extra.AUTOPLAY", false)) {

                        // Get autoplay pending intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.tamer.extra.AUTOPLAY_INTENT");

                        // If we have an autoplay intent
                        if (autoplayIntent != null) {

                            // Autoplay
                            try {
                                // A cancelled PendingIntent is ignored; the download is still
                                // recorded as finished.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // If this was a pending one
                    if (isPending(key)) {

                        // No longer pending
                        if (pendingDownloads != null) {
                            // This same pending-removal block appears in every completion path;
                            // keep the copies in step so the counter and the set stay consistent.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // Null is the empty state that isPending and addPendingDownload
                                // expect.
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast download downloaded
                        broadcastDownloaded(key, path);

                        // Decrement active downloads
                        activeDownloads--;

                        // If no active downloads
                        if (activeDownloads <= 0) {

                            // No active downloads
                            activeDownloads = 0;

                            // Save changes if any
                            saveIfChanged();

                            // Stop foreground notification
                            stopForeground(true);
                        }
                    }

                    // Else, not pending
                    else {

                        // Broadcast download downloaded
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // If update cancelled
            else if ("com.example.tamer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // Get key
                final String key = intent.getStringExtra("com.example.tamer.extra.KEY");

                // If we have the file uri
                if (key != null && key.length() > 0) {

                    // If this was a pending one
                    if (isPending(key)) {

                        // No longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement active downloads
                        activeDownloads--;

                        // If no active downloads
                        if (activeDownloads <= 0) {

                            // No active downloads
                            activeDownloads = 0;

                            // Save changes if any
                            saveIfChanged();

                            // Stop foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }

            // If update failed
            else if ("com.example.tamer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                // Get key
                final String key = intent.getStringExtra("com.example.tamer.extra.KEY");

                // If we have the file uri
                if (key != null && key.length() > 0) {

                    // If this was a pending one
                    if (isPending(key)) {

                        // No longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement active downloads
                        activeDownloads--;

                        // If no active downloads
                        if (activeDownloads <= 0) {

                            // No active downloads
                            activeDownloads = 0;

                            // Save changes if any
                            saveIfChanged();

                            // Stop foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // broadcastDownloaded
    final void broadcastDownloaded(String uri, String path) {
        // Sent on both current-file and background completion, with the source URI and the local
        // path.
        Intent intent = new Intent();
        intent.setAction("com.example.tamer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tamer.extra.FROM_URI", uri);
        intent.putExtra("com.example.tamer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcastAlreadyCached
    @SuppressWarnings({"WeakerAccess"})
    private void broadcastAlreadyCached(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.tamer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tamer.extra.FROM_URI", uri);
        intent.putExtra("com.example.tamer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcastLoaded
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.tamer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tamer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcastCancelled
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.tamer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tamer.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcastDeleted
    @SuppressWarnings({"WeakerAccess"})
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.example.tamer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tamer.extra.FROM_URI", uri);
        intent.putExtra("com.example.tamer.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcastError
    @SuppressWarnings({"WeakerAccess"})
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.tamer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No file or message is attached here, so a receiver cannot tell which item failed.
        intent.putExtra("com.example.tamer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    // broadcastErrorMessage
    @SuppressWarnings({"WeakerAccess"})
    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.tamer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.tamer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.tamer.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    // markNotFound
    private static void markNotFound(Context context, String file) {
        // If no file
        if(file == null || file.length() <= 0) {
            // Give up
            return;
        }

        // Get preferences
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        // Preferences keyed by "notfound_" plus the cache file name record that a cache file was
        // deleted after being merged, or was missing during a merge.
        if(settings != null) {

            // Begin editing
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {

                // Record file not found
                editor.putBoolean("notfound_" + file, true);

                // Finish editing
                editor.apply();
            }
        }
    }

    // FileDownloaderReceiver
    @SuppressWarnings({"WeakerAccess", "UnusedParameters"})
    public class FileDownloaderReceiver extends BroadcastReceiver {

        // onReceive
        @Override
        public void onReceive(Context context, Intent intent)  {

            // Get intent, action, extras
            final String action = intent.getAction();

            // Check if the file is the current file
            boolean isCurrentFile = false;

            // Get file name and check it
            String fileName = intent.getStringExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the cache file name given at request time; when it matches,
            // the event belongs to the active cache even if the URI is not pinned.
            if(fileName != null && fileName.equals(currentFile)) {
                // Is current file
                isCurrentFile = true;
            }

            // If downloading
            if ("com.example.tamer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                // Get from uri, and check it
                final String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
                // DOWNLOADING adds the URI to the pending set again; that does no harm, because it
                // is a set.
                if (uri != null && uri.length() > 0 && (isCurrentFile || cache.isPinned(uri))) {
                    final String path = intent.getStringExtra("com.example.tamer.extra.TO_PATH");
                    cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

                    // Add to pending downloads
                    addPendingDownload(uri);

                    // Broadcast download started
                    Intent startedIntent = new Intent();
                    startedIntent.setAction("com.example.tamer.AudioCache.broadcast.DOWNLOADING");
                    startedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startedIntent.putExtra("com.example.tamer.extra.FROM_URI", uri);
                    startedIntent.putExtra("com.example.tamer.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(startedIntent);
                }
            }

            // If download done
            if ("com.example.tamer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                // Get from uri
                final String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");

                // If we have the from uri
                if (uri != null && uri.length() > 0) {

                    // If downloaded what was being loaded
                    if (isCurrentFile || cache.isPinned(uri)) {
                        // Get to path
                        final String path = intent.getStringExtra("com.example.tamer.extra.TO_PATH");

                        // Set downloaded flag
                        cache.setFlag(uri, true);

                        // Set status
                        cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        // If autoplay requested
                        if (intent.getBooleanExtra("com.example.tamer.extra.AUTOPLAY", false)) {

                            // Get autoplay pending intent
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.tamer.extra.AUTOPLAY_INTENT");

                            // If we have an autoplay intent
                            if (autoplayIntent != null) {

                                // Autoplay
                                try {
                                    // Autoplay only fires after the flag and status are set, so
                                    // whatever it launches sees the item as downloaded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }

                        // See if it was pending
                        boolean wasPending = isCurrentFile || isPending(uri);

                        // No longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast download downloaded
                        broadcastDownloaded(uri, path);

                        // If was pending
                        if (wasPending) {
                            // Decrement active downloads
                            activeDownloads--;

                            // If no active downloads
                            if (activeDownloads <= 0) {

                                // No active downloads
                                activeDownloads = 0;

                                // Save changes if any
                                saveIfChanged();

                                // Stop foreground notification
                                stopForeground(true);
                            }
                        }
                    }

                    // Background download
                    if(!isCurrentFile) {

                        // Start an updater task
                        final String toPath = intent.getStringExtra("com.example.tamer.extra.TO_PATH");

                        // Without all three values the updater could not find the entry to update,
                        // so it is not started.
                        if(fileName == null || fileName.isEmpty() || uri == null || uri.isEmpty() || toPath == null ||
                            toPath.isEmpty()) {

                            return;
                        }

                        Intent updaterIntent = new Intent("com.example.tamer.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                        // All the downloader's extras are copied first, so the updater gets the
                        // autoplay settings too; the three puts below then override the keys it
                        // needs.
                        if(intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.example.tamer.extra.KEY", uri);
                        updaterIntent.putExtra("com.example.tamer.extra.PATH", toPath);
                        // The updater's SAVED broadcast later completes the pending bookkeeping in
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            // If download progress
            if ("com.example.tamer.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Get from uri
                final String fromUri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");

                // If we have the from uri
                if (fromUri != null && fromUri.length() > 0) {

                    // If downloaded what was being loaded
                    if (isCurrentFile || cache.isPinned(fromUri)) {

                        // Get bytes downloaded
                        final long bytes = intent.getLongExtra("com.example.tamer.extra.PROGRESS_BYTES", 0);

                        // Get total bytes
                        final long total = intent.getLongExtra("com.example.tamer.extra.TOTAL_BYTES", 0);

                        // Get file name component of path
                        final String toPath = intent.getStringExtra("com.example.tamer.extra.TO_PATH");
                        // Only the file name part of the destination path is shown in the
                        // notification; both '/' and '\' are accepted as separators.
                        String toFileName = "";
                        if (toPath != null) {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = toPath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                toFileName = toPath.substring(lastSlash + 1);
                            } else {
                                toFileName = toPath;
                            }
                        }

                        // Build download progress notification
                        final Notification progressNotification =
                            getNotificationBuilder()
                                .setContentText(toFileName)
                                .setProgress((int) total, (int) bytes, false)
                                .build();

                        // Show progress notification
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }

            // If download cancelled
            if ("com.example.tamer.FileDownloader.broadcast.CANCELLED".equals(action)) {

                // Get from uri
                final String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");

                // If we have the from uri
                if (uri != null && uri.length() > 0) {

                    // If downloaded what was being loaded
                    if (isCurrentFile || cache.isPinned(uri)) {

                        // Update status
                        cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED);

                        // If was pending
                        if (isCurrentFile || isPending(uri)) {

                            // No longer pending
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Decrement active downloads
                            activeDownloads--;

                            // If no active downloads
                            if (activeDownloads <= 0) {

                                // No active downloads
                                activeDownloads = 0;

                                // Save changes if any
                                saveIfChanged();

                                // Stop foreground notification
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // If download failed
            if ("com.example.tamer.FileDownloader.broadcast.ERROR".equals(action)) {

                // Get from uri
                final String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");

                // If we have the from uri
                if (uri != null && uri.length() > 0) {

                    // If downloaded what was being loaded
                    if (isCurrentFile || cache.isPinned(uri)) {

                        // Set status
                        cache.setStatus(uri, CacheItem.CacheStatus.ERROR);

                        // Get error message if any
                        final String errorMessage = intent.getStringExtra("com.example.tamer.extra.ERROR_MESSAGE");

                        // If error message provided
                        if (errorMessage != null && errorMessage.length() > 0) {

                            // Broadcast error
                            Intent errorBroadcastIntent = new Intent();
                            errorBroadcastIntent.setAction("com.example.tamer.AudioCache.broadcast.ERROR");
                            errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcastIntent.putExtra("com.example.tamer.extra.ERROR_MESSAGE", errorMessage);
                            errorBroadcastIntent.putExtra("com.example.tamer.extra.FILE", uri);
                            localBroadcastManager.sendBroadcast(errorBroadcastIntent);
                        }

                        // No error message
                        else {

                            // Broadcast error
                            broadcastError();
                        }
                    }

                    // If was pending, a background download that failed too
                    if (isCurrentFile || isPending(uri)) {
                        // No longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Decrement active downloads
                        activeDownloads--;

                        // If no active downloads
                        if (activeDownloads <= 0) {

                            // No active downloads
                            activeDownloads = 0;

                            // Save changes if any
                            saveIfChanged();

                            // Stop foreground notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // requestDownload
    public boolean requestDownload(String uri) {

        // Request download using service
        return download(uri, false, false, null);
    }

    // download
    public boolean download(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // If already pending
        if (isPending(uri)) {

            // In progress
            return true;
        }

        // If we don't have the audio cache, we don't have the uri, or the uri was blank
        if (cache == null || uri == null || uri.length() <= 0) {

            // Don't download
            return false;
        }

        // If cached and no forced overwrite
        if (!overwrite && cache.isCached(uri)) {

            // Get path
            String filePath = cache.getFilePath(uri);

            // If we have a file path for the uri, and that file exists
            if ((new File(filePath)).exists()) {

                // Set status
                cache.setStatus(uri, CacheItem.CacheStatus.READY);

                // Broadcast that it's already been downloaded
                broadcastAlreadyCached(uri, filePath);
                // Returns without adding to pending, so no completion broadcast will follow for
                // this URI.
                return true;
            }
        }

        // If no connection
        if (!NetworkChecker.isAvailable()) {

            // Don't download
            return false;
        }

        // Set status
        cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        // Create folders
        (new File(cache.getFolder())).mkdirs();

        // Make a file path for the download
        cache.setFilePath(uri, cache.newFilePath(uri));

        // Download intent
        Intent downloadIntent = new Intent(this, FileDownloader.class);

        // Set from uri
        downloadIntent.putExtra("com.example.tamer.extra.FROM_URI", uri);

        // Set to path
        downloadIntent.putExtra("com.example.tamer.extra.TO_PATH", cache.getFilePath(uri));

        // Set default accept header
        downloadIntent.putExtra("com.example.tamer.extra.ACCEPT_HEADER", "audio/*");

        // Set autoplay
        downloadIntent.putExtra("com.example.tamer.extra.AUTOPLAY", autoPlay);

        // Set audio cache file name
        downloadIntent.putExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME", currentFile);

        // Set timestamp
        downloadIntent.putExtra("com.example.tamer.extra.TIMESTAMP", System.currentTimeMillis());

        // If we have an autoplay intent
        if (autoPlayIntent != null) {

            // Store it
            downloadIntent.putExtra("com.example.tamer.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        // Do not overwrite
        downloadIntent.putExtra("com.example.tamer.extra.OVERWRITE", false);

        // Unacceptable mime types
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // An HTML response is refused, so an error page is not saved as audio.
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.tamer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Go foreground with a notification
        Notification startNotification = getNotificationBuilder().setContentText("").build();
        showForegroundNotification(startNotification);

        // Start download service
        startService(downloadIntent);

        // Add to pending downloads
        addPendingDownload(uri);

        // Return true
        return true;
    }

    // delete
    public boolean delete(String uri) {

        // If we don't have the audio cache, the uri, it's blank, or there's no internet connection
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkChecker.isAvailable()) {

            // Can't delete
            return false;
        }

        // If not cached
        if (!cache.isCached(uri)) {

            // Can't delete
            return false;
        }

        // Check for file
        final String path = cache.getFilePath(uri);

        // If we have a file path for the uri
        if (path != null && path.length() > 0) {

            // If the file exists
            if ((new File(path)).exists()) {

                // The map that holds the file, kept for the callback
                final AudioCacheMap deleteCache = cache;

                // Delete file
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    // Runs after the async delete, possibly after a switch or onDestroy, so it
                    // uses the map that held the file.
                    @Override
                    public final void onDeleteDone(boolean deleted) {

                        // If deleted
                        if (deleted) {

                            // Clear flag
                            deleteCache.setFlag(uri, false);

                            // Set status
                            deleteCache.setStatus(uri, CacheItem.CacheStatus.READY);

                            // Broadcast delete success
                            broadcastDeleted(uri, path);
                        }

                        // Couldn't delete
                        else {

                            // Broadcast delete failure
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }

            // No such file. Clean up
            else {

                // Clear flag
                cache.setFlag(uri, false);

                // Set status
                cache.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }

        // Handled
        return true;
    }

    // Falls back to CacheItem.empty() so callers never get null while there is no cache.
    public final CacheItem getCacheItem(String key) {
        if(cache != null) {
            return cache.getItem(key);
        }
        else {
            return CacheItem.empty();
        }
    }

    // getCacheFolder
    @SuppressWarnings({"WeakerAccess"})
    public final String getCacheFolder() {
        return cache != null ? cache.getFolder() : "";
    }

    // isPinned
    @SuppressWarnings({"WeakerAccess"})
    public final boolean isPinned(String key) {
        return cache != null && cache.isPinned(key);
    }

    // isCached
    @SuppressWarnings({"WeakerAccess"})
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }

    // setFlag
    public final void setFlag(String key, boolean flag) {
        if(cache != null) {
            cache.setFlag(key, flag);
        }
    }

    // setPriority
    public final void setPriority(String key, int priority) {
        if(cache != null) {
            cache.setPriority(key, priority);
        }
    }

    // setStatus
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setStatus(key, status);
        }
    }

    // setPriorityAndStatus
    @SuppressWarnings({"unused", "WeakerAccess"})
    public final void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status) {
        if(cache != null) {
            cache.setPriorityAndStatus(key, priority, status);
        }
    }

    // getFilePath
    @SuppressWarnings({"unused", "WeakerAccess"})
    public final String getFilePath(String key) {
        return cache != null ? cache.getFilePath(key) : "";
    }

    // getTempPath
    @SuppressWarnings({"unused", "WeakerAccess"})
    public final String getTempPath(String key) {
        return cache != null ? cache.getTempPath(key) : "";
    }

    // AudioCacheLoaderReceiver
    @SuppressWarnings({"WeakerAccess", "UnusedParameters"})
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        // onReceive
        @Override
        public void onReceive(Context context, Intent intent)  {

            // The cache file name
            String fileName;

            // Get intent, action
            final String action = intent.getAction();

            // If loaded
            if ("com.example.tamer.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                // Get file name
                fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

                // If we have a file name
                if(fileName != null && fileName.length() > 0) {

                    // If only merge and delete
                    if (intent.getBooleanExtra("com.example.tamer.extra.MERGE_AND_DELETE", false)) {

                        // A merge-and-delete load brings a cache file's contents into the current
                        // cache and then removes that file.
                        boolean merged = false;

                        // If we have the file name, it's not the current file name, we have a registered a cache
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {

                            // Find registered cache
                            AudioCacheMap newCache = findCache(fileName);

                            // If cache was found
                            if (newCache != null) {

                                // Merge old into new
                                if (newCache != null) {
                                    // The loaded map takes over the service's listeners, the old
                                    // current map is merged into it, and it is then registered
                                    // under currentFile, so the merged data is saved to the
                                    // current file.
                                    newCache.evictionListener = evictionListener;
                                    newCache.statusListener = cacheStatusListener;
                                    if (newCache != cache && cache != null) {
                                        newCache.merge(cache);
                                    }

                                    // Set new cache
                                    cache = newCache;

                                    // Replace current cache map
                                    registerCache(currentFile, cache);
                                }

                                // Get file
                                File unwantedFile = getFileStreamPath(fileName);

                                // Get unwanted file path
                                final String unwantedFilePath = unwantedFile.getAbsolutePath();

                                // If the file exists
                                if (unwantedFile.exists()) {

                                    // Delete unwanted file
                                    new FileDeleteTask(new ServiceDeleteCallback(AudioCacheService.this, unwantedFilePath)).execute(unwantedFilePath);
                                }

                                // Mark we could not find file
                                markNotFound(AudioCacheService.this, fileName);

                                // If we have the file name we have a registered a cache
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {

                                    // Unregister
                                    cacheMaps.remove(fileName);
                                }

                                // Did merge
                                merged = true;
                            }
                        }

                        // If did merge
                        if(merged) {
                            // Marks the merge as unsaved so the next save writes it to the current
                            // file.
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast load
                            broadcastLoaded(fileName);
                        }

                    }

                    // Else, not just merge and delete
                    else {

                        // If this was current file that we are loading right now
                        if (fileName.equals(currentFile)) {
                            // Set same file
                            switchCache(fileName, true);

                            // We are no longer loading
                            if (fileName.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }

                            // Counts as a change because the loaded map was merged with the
                            // in-memory one.
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast load
                            broadcastLoaded(fileName);

                            // Clear loading file name
                            loadingFileName = "";
                        }

                        // Else, another file that was loading: its map stays registered for a switch
                        else if (fileName.equals(loadingFileName)) {

                            // Broadcast load
                            broadcastLoaded(fileName);

                            // Clear loading file name
                            loadingFileName = "";
                        }
                    }
                }
            }

            // If cancelled
            else if ("com.example.tamer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Get file name
                fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

                // If we have a file name
                if(fileName != null && fileName.equals(loadingFileName)) {

                    // Broadcast cancelled
                    broadcastCancelled(fileName);

                    // Not loading anymore
                    loadingFileName = "";
                }
            }

            // If not found
            else if ("com.example.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // Get file name
                fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

                // If only merge and delete
                if (intent.getBooleanExtra("com.example.tamer.extra.MERGE_AND_DELETE", false)) {

                    // Mark we could not find file
                    markNotFound(AudioCacheService.this, fileName);
                }

                // Else, not merge and delete
                else {

                    // If we have a file name
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        // Broadcast error (we have just the file name to go with)
                        broadcastError();

                        // Not loading anymore
                        loadingFileName = "";
                    }
                }
            }

            // If error
            else if ("com.example.tamer.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Get file name
                fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

                // If not merge and delete
                if (!intent.getBooleanExtra("com.example.tamer.extra.MERGE_AND_DELETE", false)) {

                    // If we have a file name
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        // Broadcast error (we have just the file name to go with)
                        broadcastError();

                        // Not loading anymore
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // AudioCacheSaverReceiver
    @SuppressWarnings({"WeakerAccess", "UnusedParameters"})
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        // onReceive
        @Override
        public void onReceive(Context context, Intent intent)  {

            // Saver results are matched only against savingFileName; results for other files are
            // ignored.
            String fileName;

            // Get intent, action
            final String action = intent.getAction();

            // If saved
            if ("com.example.tamer.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                // Get file name
                fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

                // If we have a file name
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Set saved time to the start of the save, so changes made while it ran
                    // still count as unsaved
                    lastSaveTime = saveStartTime;

                    // Broadcast save
                    Intent savedIntent = new Intent();
                    // SAVED is broadcast after lastSaveTime is updated, so a listener that checks
                    // needsSave sees the save as done.
                    savedIntent.setAction("com.example.tamer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.tamer.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // No longer saving
                    savingFileName = "";

                    // If there's a file queued to load
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {

                        // Start loading
                        startLoader(queuedLoadFile);

                        // Clear queued load file
                        queuedLoadFile = "";
                    }
                }
            }

            // If cancelled
            if ("com.example.tamer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                // Get file name
                fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

                // If we have a file name
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Broadcast cancel
                    broadcastCancelled(fileName);

                    // No longer saving
                    savingFileName = "";

                    // If there's a file queued to load
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {

                        // Start loading
                        startLoader(queuedLoadFile);

                        // Clear queued load file
                        queuedLoadFile = "";
                    }
                }
            }

            // If error
            if ("com.example.tamer.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                // Get file name
                fileName = intent.getStringExtra("com.example.tamer.extra.FILENAME");

                // If we have a file name
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Broadcast error
                    broadcastError();

                    // No longer saving
                    savingFileName = "";

                    // If there's a file queued to load
                    if(queuedLoadFile != null && queuedLoadFile.length() > 0) {

                        // Start loading
                        startLoader(queuedLoadFile);

                        // Clear queued load file
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }
}
