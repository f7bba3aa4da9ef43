/*
 * Persists one registered map on a worker thread and reports the result as a local broadcast; the
 * updater reuses its save, its broadcast and its foreground start. broadcast is also the shared
 * sender for the loader and the downloader, so every service's answer carries the start intent's
 * extras and CATEGORY_DEFAULT.
 */
package com.cynelia.burdahmp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, then broadcasts SAVED, or ERROR when it cannot, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, it enters the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android requires a service started with startForegroundService to call startForeground
        // soon, so it happens before the intent is queued for onHandleIntent.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cynelia.burdahmp3offline.extra.FILENAME");
        // The map is written while the service may still change it on the main thread; the
        // concurrent map lets write iterate meanwhile.
        boolean saved = save(filename, AudioCacheService.getCacheMap(filename));
        broadcast(this, "com.cynelia.burdahmp3offline.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"), intent);
    }

    /** Writes the map to the app's private file of that name; false when there is no map or it fails. */
    final boolean save(String filename, AudioCacheMap map) {
        if(map == null)
            return false;
        // MODE_PRIVATE replaces the earlier contents of the file.
        try(OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch(IOException | JSONException e) {
            return false;
        }
    }

    /** Broadcasts the action locally, with category DEFAULT and the extras of the start intent. */
    static void broadcast(Context context, String action, Intent startIntent) {
        Intent intent = new Intent(action);
        // A receiver's filter must list every category of the intent, so receivers have to add
        // CATEGORY_DEFAULT, as the test's filters do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(startIntent);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
