/*
 * Runs on the IntentService worker thread, one intent at a time: it reads a stored map through
 * AudioCacheMap.read, hands it to AudioCacheService.putCacheMap and reports the outcome through
 * AudioCacheSaver.broadcast. A failed read registers nothing.
 */
package com.cynelia.burdahmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new AudioCacheMap, registers it with
 * AudioCacheService.putCacheMap and broadcasts LOADED; a missing file gives FILE_NOT_FOUND and an
 * unreadable one ERROR. With MERGE_AND_DELETE, a file marked not found is not read. Each broadcast
 * carries FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.cynelia.burdahmp3offline.extra.MERGE_AND_DELETE", false);
        String result;
        try {
            // A file once marked not found is refused unread even if it exists again, as the merge
            // test checks.
            if(mergeAndDelete && AudioCacheService.isMarkedNotFound(this, filename))
                throw new FileNotFoundException(filename);
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch(IOException | JSONException e) {
            result = "ERROR";
        }
        // The start intent's extras go along, so a receiver can tell which file and which mode the
        // answer belongs to.
        AudioCacheSaver.broadcast(this, "com.cynelia.burdahmp3offline.AudioCacheLoader.broadcast." + result, intent);
    }

    /** Reads the app's private file of that name; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        try(InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }
}
