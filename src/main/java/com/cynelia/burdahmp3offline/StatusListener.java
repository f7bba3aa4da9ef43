/*
 * Called by AudioCacheMap.setStatus with the key and its new status.
 */
package com.cynelia.burdahmp3offline;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
