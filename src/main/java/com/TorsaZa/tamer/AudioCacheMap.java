package com.TorsaZa.tamer;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache of audio files keyed by the audio URI. Past its capacity the least recently used item that
 * is not pinned is dropped and its file deleted. Every method holds the map's lock, because the
 * worker services read and write maps on their own threads while the main thread changes them.
 */
public class AudioCacheMap {

    // Told of each item dropped past the capacity
    public interface EvictionListener {
        void onEvicted(String url, String filePath, boolean success);
    }

    // A map that stands for no map
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Eviction listener, set and cleared by the owning service
    volatile EvictionListener evictionListener;

    // Status listener, set and cleared by the owning service
    volatile CacheHost.StatusListener statusListener;

    // Most items held
    private final int capacity;

    // Items in access order, least recently used first
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    // getItem
    public synchronized CacheItem getItem(String key) {
        // Get on this access-ordered map moves the key to the end, so a read counts as a use. An
        // unknown key gives the shared empty item and adds nothing.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // isCached: the file has been downloaded
    public boolean isCached(String key) {
        return getItem(key).downloaded;
    }

    // isPinned: eviction keeps items with a priority above 0
    public boolean isPinned(String key) {
        return getItem(key).priority > 0;
    }

    // getFilePath
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    // getTempPath: where a download in progress writes
    public String getTempPath(String key) {
        String filePath = getFilePath(key);
        // For example /x/a.mp3 gives /x/a.mp3.part. An item with no path gives an empty path, not
        // the bare suffix.
        return filePath.length() > 0 ? filePath + FileDownloader.TEMP_SUFFIX : "";
    }

    // setFlag
    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = getItem(key);
        // Items are immutable, so each setter copies the old one. For an unknown key the copy
        // starts from the empty item.
        put(key, new CacheItem(item.filePath, flag, item.priority, item.status));
    }

    // setPriority
    public synchronized void setPriority(String key, int priority) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.filePath, item.downloaded, priority, item.status));
    }

    // setFilePath
    public synchronized void setFilePath(String key, String filePath) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(filePath, item.downloaded, item.priority, item.status));
    }

    // setStatus
    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        setPriorityAndStatus(key, getItem(key).priority, status);
    }

    // setPriorityAndStatus
    public synchronized void setPriorityAndStatus(String key, int priority, CacheItem.CacheStatus status) {
        CacheItem item = getItem(key);
        put(key, new CacheItem(item.filePath, item.downloaded, priority, status));

        // Tell the listener of the new status
        CacheHost.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    // merge: the other map's items are added, and replace the items of the same URI
    public void merge(AudioCacheMap other) {
        // Copy the other map under its own lock, then put under this one, so the two locks are
        // never held together.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    // getFolder: on Android java.io.tmpdir is the app's cache folder
    public String getFolder() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    // newFilePath: a new file in the folder, with the URI's extension
    public String newFilePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return new File(getFolder(), UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "")).getPath();
    }

    // put, then drop the least recently used items that are not pinned while past the capacity
    private synchronized void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            // Pinned items and the item just put are never dropped, so the map can stay above its
            // capacity.
            if (entry.getValue().priority > 0 || entry.getKey().equals(key)) {
                continue;
            }
            iterator.remove();

            // Delete its file, and report whether it is gone
            String filePath = entry.getValue().filePath;
            File file = new File(filePath);
            // An empty path, a deleted file or a file already gone counts as success. A folder
            // that still holds files fails.
            boolean success = filePath.length() == 0 || file.delete() || !file.exists();
            EvictionListener listener = evictionListener;
            if (listener != null) {
                listener.onEvicted(entry.getKey(), filePath, success);
            }
        }
    }

    // write: one item a line, with tabs between URI, file path, downloaded flag, priority and status
    void write(File file) throws IOException {
        Map<String, CacheItem> copy;
        synchronized (this) {
            // Copy under the lock and write outside it, so file output never blocks the other
            // threads.
            copy = new LinkedHashMap<>(items);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                // Keys and paths must hold no tab or line break, or read cannot split the line
                // back into five fields.
                writer.write(entry.getKey() + '\t' + item.filePath + '\t' + item.downloaded + '\t'
                    + item.priority + '\t' + item.status.name() + '\n');
            }
        }
    }

    // read: a new map from a file that write made
    static AudioCacheMap read(File file, int capacity) throws IOException {
        // There is no listener while reading, but lines past the capacity still drop earlier
        // unpinned items and delete their files.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields. A line with fewer than five fields fails
                // on the index.
                String[] fields = line.split("\t", -1);
                try {
                    map.put(fields[0], new CacheItem(fields[1], Boolean.parseBoolean(fields[2]),
                        Integer.parseInt(fields[3]), CacheItem.CacheStatus.valueOf(fields[4])));
                } catch (RuntimeException e) {
                    // Bad numbers, unknown statuses and short lines all become IOException, so
                    // callers report them as errors.
                    throw new IOException("Unreadable cache line: " + line, e);
                }
            }
        }
        return map;
    }
}
