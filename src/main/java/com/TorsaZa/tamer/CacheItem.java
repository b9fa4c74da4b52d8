package com.TorsaZa.tamer;

/**
 * What an audio cache map holds for one URI. Items are never changed: the map replaces them, so a
 * reader on another thread always sees a whole item.
 */
public final class CacheItem {

    // Where an item stands
    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    // The item of a URI that the map does not hold
    private static final CacheItem EMPTY = new CacheItem("", false, 0, CacheStatus.READY);

    // Path of the cached file
    public final String filePath;
    // Whether the file has been downloaded
    public final boolean downloaded;
    // Items with a priority above 0 are pinned
    public final int priority;
    // Status
    public final CacheStatus status;

    /**
     * Package-private, so only this package builds items; the map's setters copy fields across.
     */
    CacheItem(String filePath, boolean downloaded, int priority, CacheStatus status) {
        this.filePath = filePath;
        this.downloaded = downloaded;
        this.priority = priority;
        this.status = status;
    }

    // empty
    public static CacheItem empty() {
        // Always the same instance, so callers can test for it by identity.
        return EMPTY;
    }
}
