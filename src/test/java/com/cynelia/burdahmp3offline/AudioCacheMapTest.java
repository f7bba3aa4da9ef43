/*
 * Unit tests, under Robolectric for Uri and external storage, that pin down merge, the JSON round
 * trip and file naming on bare maps without the service.
 */
package com.cynelia.burdahmp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The map's own rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * A cached entry gets DOWNLOADED, an uncached one QUEUED; no listener is attached.
     */
    private static AudioCacheMap mapWith(String key, String fileName, boolean cached) {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName(key, fileName);
        map.setCached(key, cached);
        map.setStatus(key, cached ? CacheItem.Status.DOWNLOADED : CacheItem.Status.QUEUED);
        return map;
    }

    @Test
    public void mergeKeepsTheDownloadedFileAndDeletesTheDuplicate() throws Exception {
        List<String> told = new ArrayList<>();
        AudioCacheMap loaded = mapWith("u", "old.mp3", true);
        loaded.setCached("kept", true);
        // Records what merge reports as "key name deleted".
        loaded.deleteListener = (key, file, deleted) -> told.add(key + " " + new File(file).getName() + " " + deleted);
        File dropped = new File(loaded.getFilePath("u"));
        // The AudioCache directory may not exist yet in Robolectric's storage, so it is made
        // before the file.
        dropped.getParentFile().mkdirs();
        assertTrue(dropped.createNewFile());

        // Both sides cached under different names: old.mp3 must be deleted and reported.
        loaded.merge(mapWith("u", "new.mp3", true));
        // "kept" is cached here, with no file name, and uncached in the other map, so its entry
        // must survive the merge untouched.
        loaded.merge(mapWith("kept", "queued.mp3", false));

        assertEquals("new.mp3", loaded.getItem("u").fileName);
        assertFalse(dropped.exists());
        // Exactly one report: the second merge deletes nothing.
        assertEquals(Arrays.asList("u old.mp3 true"), told);
        assertTrue(loaded.isCached("kept"));
    }

    @Test
    public void aWrittenMapReadsBackTheSameEntries() throws Exception {
        AudioCacheMap map = mapWith("http://host/a.mp3", "a.mp3", true);
        // This entry gets only a progress, so READY, not cached and an empty file name are written
        // and read back too.
        map.setProgress("http://host/b.mp3", 7);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.write(out);

        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(out.toByteArray()));

        assertTrue(read.isCached("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, read.getItem("http://host/a.mp3").status);
        assertEquals(map.getFilePath("http://host/a.mp3"), read.getFilePath("http://host/a.mp3"));
        assertEquals(7, read.getItem("http://host/b.mp3").progress);
        assertFalse(read.contains("http://host/c.mp3"));
    }

    @Test
    public void createFileNameHandsOutNoNameTwice() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The query is not part of the name, so the first URI gets "song.mp3" and the second has
        // to be numbered.
        String first = map.createFileName("http://one/song.mp3?x=1");
        map.setFileName("http://one/song.mp3?x=1", first);
        String second = map.createFileName("http://two/song.mp3");
        map.setFileName("http://two/song.mp3", second);

        assertEquals("song.mp3", first);
        assertNotEquals(first, second);
        assertNotEquals(second, map.createFileName("http://three/song.mp3"));
        // The key's own entry does not count as a clash, so asking again returns the name it
        // already holds.
        assertEquals(first, map.createFileName("http://one/song.mp3?x=1"));
    }
}
