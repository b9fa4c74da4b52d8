package com.TorsaZa.tamer;

/**
 * What owns an audio cache map and hears of its status changes.
 */
public interface CacheHost {

    // Told of every status that a cache map sets for a URI
    interface StatusListener {
        /**
         * Called with the map's lock held, on the thread that set the status.
         */
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
