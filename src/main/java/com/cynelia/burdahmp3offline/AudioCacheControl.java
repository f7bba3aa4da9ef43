/*
 * Declares what a bound client asks of the cache service: start, default-start or remove a
 * download, change an entry's pin, progress or status, and read an entry, its file path and its
 * cached state back. The test reaches it through LocalBinder.getService.
 */
package com.cynelia.burdahmp3offline;

import android.app.PendingIntent;

/**
 * The calls that a client bound to AudioCacheService makes.
 */
public interface AudioCacheControl {
    boolean download(String fromUri, boolean overwrite, boolean performAutoplay, PendingIntent autoplayIntent);
    boolean downloadDefault(String fromUri);
    boolean delete(String fromUri);
    void setPinned(String key, boolean pinned);
    void setItemProgress(String key, int progress);
    void setItemStatus(String key, CacheItem.Status status);
    boolean isDownloaded(String key);
    boolean isCached(String key);
    CacheItem getItem(String key);
    String getFilePath(String key);
    /** The listener hears every status change of the current map; null removes it. */
    void setStatusListener(StatusListener listener);
}
