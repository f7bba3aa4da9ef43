/*
 * Mutable state of one cache entry, written field by field by AudioCacheMap and stored by its
 * write and read; a new item is READY, not cached, unnamed and at progress 0.
 */
package com.cynelia.burdahmp3offline;

/**
 * One entry of an AudioCacheMap: the state of one URI and the name of its downloaded file.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    /** True while the file is downloaded and kept. */
    public boolean cached;
    /** The file's name inside the map's directory, or "" before one is given. */
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
