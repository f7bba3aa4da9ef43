/*
 * Inherits the saver's foreground start, save and broadcast, and replaces only the job. It prefers
 * the registered map so that an in-memory copy of that file sees the change; otherwise it reads
 * the stored file or, when there is none, starts from an empty map.
 */
package com.cynelia.burdahmp3offline;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that ended for a cache file other than the current one (SET_DOWNLOADED): in
 * the map of AUDIO_CACHE_FILENAME (the registered one, else the one in the app's private file of
 * that name, else a new one) KEY becomes downloaded at PATH, and the private file is written back.
 * Then it broadcasts SAVED, or ERROR, with the extras it was given. Like the saver, it enters the
 * foreground at once.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.KEY");
        String path = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.PATH");
        boolean saved = false;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map == null)
                map = readOrCreate(filename);
            // Only the name part of PATH is kept; getFilePath later joins it with getDirectory, so
            // PATH is expected to lie in that directory, as the test checks.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            saved = save(filename, map);
        } catch(IOException | JSONException e) {
        }
        broadcast(this, "com.cynelia.burdahmp3offline.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"), intent);
    }

    private AudioCacheMap readOrCreate(String filename) throws IOException, JSONException {
        try {
            return AudioCacheLoader.read(this, filename);
        } catch(FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
