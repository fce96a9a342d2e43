package com.mivorio.dev230101.app279725;

/**
 * The cache side of the audio module as its clients see it.
 */
public interface CacheService {

    /**
     * Told of every status that a cache item is given.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
