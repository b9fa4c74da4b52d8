package com.TorsaZa.tamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Android host's part under Robolectric, which only records started services: runs each
 * recorded service intent (an IntentService's onHandleIntent on a new instance, any other service's
 * onStartCommand on its one running instance), idles the main looper so local broadcasts arrive,
 * and keeps the app's own broadcasts.
 */
final class ServiceHost extends BroadcastReceiver {

    /**
     * These are AudioCache actions, which use their own prefix rather than the playlist one.
     */
    static final String[] ACTIONS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
        "LOADED", "SAVED", "DELETED", "CANCELLED", "ERROR"};
    static final String PLAYLISTS = Audioplayer_1600535756_af6ce27c80_PlaylistManager.getActionPrefix() + "broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

    ServiceHost() {
        // On Android java.io.tmpdir is the app's cache folder
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // AsyncTasks then run inline on the calling thread, so their work is done before run()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if it holds every category of the intent, so broadcasts
        // sent with CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : ACTIONS) {
            filter.addAction("com.example.tamer.AudioCache.broadcast." + action);
        }
        for (String action : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(PLAYLISTS + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
    }

    // Start a service as the app does, then run everything that follows
    void start(Intent intent) throws Exception {
        app.startService(intent);
        run();
    }

    // Run the recorded service intents and deliver broadcasts until nothing is left
    void run() throws Exception {
        Intent intent;
        do {
            // Idling first delivers broadcasts and posted work before the next started service is
            // taken. The loop ends only once both are exhausted.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                handle(intent);
            }
        } while (intent != null);
    }

    private void handle(Intent intent) throws Exception {
        // Only explicit intents carrying a component can be handled here.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (IntentService.class.isAssignableFrom(type)) {
            // Each intent gets a fresh instance, destroyed after handling. onHandleIntent is
            // protected, hence the reflection.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(controller.get(), intent);
            controller.destroy();
        } else {
            // One instance per class, created with its first intent; later intents reach the same
            // instance, always with start id 1.
            running.computeIfAbsent(type, t -> Robolectric.buildService(type, intent).create())
                .withIntent(intent).startCommand(0, 1);
        }
    }

    // The running instance of a service
    <T extends Service> T service(Class<T> type) {
        // Throws if no intent for that class has run.
        return type.cast(running.get(type).get());
    }

    // Actions of the broadcasts so far, without their prefix
    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // E.g. ".../broadcast.PLAYLIST_SAVED" gives "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    // The last broadcast of an action
    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            // The leading dot keeps "LOADED" from matching "PLAYLIST_NOT_LOADED".
            if (broadcasts.get(i).getAction().endsWith("." + action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    // Destroy the running services, and run what they start on the way
    void stopServices() throws Exception {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // Runs whatever the services started or broadcast while being destroyed.
        run();
    }

    // Stop the services and listening
    void close() throws Exception {
        stopServices();
        // Unregistered only after stopping, so broadcasts sent during shutdown are still recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }
}
