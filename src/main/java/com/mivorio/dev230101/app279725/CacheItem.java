package com.mivorio.dev230101.app279725;

/**
 * The state of one cached URI: its status, whether its file is cached, where the file is and its
 * size in KB.
 */
public class CacheItem {

    public enum CacheStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public CacheStatus status = CacheStatus.READY;
    public boolean cached;
    public String filePath = "";
    public int sizeKb;

    /**
     * A fresh item, for a key that a map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
