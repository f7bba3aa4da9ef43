/*
 * Holds the per-URI download state that the cache services read, change, merge and store as JSON.
 * Setters create an entry on first use through obtain, only setStatus tells statusListener, and
 * merge tells deleteListener about a file it removes. read builds a listener-free map from exactly
 * what write produced, and the loader and updater rely on that pairing.
 */
package com.cynelia.burdahmp3offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a URI (the key) to its CacheItem. The downloaded files lie in one directory, given by
 * getDirectory. The entries are kept in a ConcurrentHashMap, because the saver writes the map on a
 * worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap {
    /**
     * Told by merge after it tried to remove a file it drops; deleted is also true when the file
     * was already gone.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String file, boolean deleted);
    }

    /** A map that is never worked on; AudioCacheService replaces it with a new one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Public and assigned by the owner after construction, as the test does; null means no one is
     * told.
     */
    public FileDeleteListener deleteListener;
    public StatusListener statusListener;
    /**
     * ConcurrentHashMap takes no null key, which is why the lookups below check for null first.
     */
    private final ConcurrentHashMap<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        // False for an unknown key, because getItem then returns a fresh empty item.
        return getItem(key).cached;
    }

    /** The entry of the key, or an empty item when the key is not in the map. */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // The empty item is a new object each time, so writing to it never changes the map.
        return item != null ? item : CacheItem.empty();
    }

    /** The directory joined with the entry's file name, or "" when the entry has no file name. */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        // Only the bare file name is stored and it is joined with getDirectory on each call, so
        // every map places its files in the same AudioCache folder.
        return fileName.isEmpty() ? "" : new File(getDirectory(), fileName).getPath();
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The last path segment of the URI, numbered before its extension ("a-1.mp3") while another
     * key of the map uses that name.
     */
    public String createFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if(name == null || name.isEmpty())
            name = "audio";
        // dot > 0 leaves a leading dot in the base: ".mp3" gets no extension and numbers as
        // ".mp3-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Each try rebuilds from base, so a second clash gives "song-2.mp3", not "song-1-2.mp3";
        // the key's own entry never counts as a clash, so asking again for the same URI returns
        // its current name.
        for(int i = 1; isUsedByOtherKey(name, uri); i++)
            name = base + "-" + i + extension;
        return name;
    }

    private boolean isUsedByOtherKey(String fileName, String key) {
        for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
            if(!entry.getKey().equals(key) && entry.getValue().fileName.equals(fileName))
                return true;
        }
        return false;
    }

    /** A setter called for a key that is not in the map adds its entry. */
    private CacheItem obtain(String key) {
        CacheItem item = new CacheItem();
        // putIfAbsent makes creation atomic: if two threads race, both get the one item that went
        // in and the spare is dropped.
        CacheItem present = items.putIfAbsent(key, item);
        return present != null ? present : item;
    }

    public void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.Status status) {
        // The listener is told after the write, so reading the item from the listener already
        // shows the new status.
        obtain(key).status = status;
        if(statusListener != null)
            statusListener.onStatusChanged(key, status);
    }

    /**
     * Folds the other map's entries into this one; for a key in both, the other map's entry wins
     * unless only this map's entry holds a downloaded file. Where both hold a downloaded file under
     * different names, this map's file is dropped: it is deleted and deleteListener is told.
     */
    public void merge(AudioCacheMap other) {
        for(Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            CacheItem theirs = entry.getValue();
            CacheItem ours = items.get(key);
            // Keeps our downloaded file over their entry without one; no other field of ours
            // changes then.
            if(ours != null && ours.cached && !theirs.cached)
                continue;
            // The same file name on both sides means the same file, so nothing is deleted and
            // their entry simply replaces ours.
            if(ours != null && ours.cached && !ours.fileName.equals(theirs.fileName)) {
                File dropped = new File(getDirectory(), ours.fileName);
                // Counts as deleted when the file was already missing.
                boolean deleted = dropped.delete() || !dropped.exists();
                if(deleteListener != null)
                    deleteListener.onFileDeleted(key, dropped.getPath(), deleted);
            }
            // Fields are copied into our own item rather than sharing theirs, and status is set
            // directly, so statusListener hears nothing from a merge.
            CacheItem copy = obtain(key);
            copy.status = theirs.status;
            copy.cached = theirs.cached;
            copy.fileName = theirs.fileName;
            copy.progress = theirs.progress;
        }
    }

    /** Writes the entries as one JSON object that maps each key to its item. */
    public void write(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("cached", item.cached)
                    .put("file", item.fileName)
                    .put("progress", item.progress));
        }
        // UTF-8 here matches the decoding in read.
        out.write(json.toString().getBytes("UTF-8"));
        out.flush();
    }

    /** Reads what write wrote into a new map without listeners. */
    public static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for(int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            // Goes through obtain on a map without listeners; a missing field throws
            // JSONException, which the loader reports as ERROR.
            CacheItem item = map.obtain(key);
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.cached = entry.getBoolean("cached");
            item.fileName = entry.getString("file");
            item.progress = entry.getInt("progress");
        }
        return map;
    }
}
