/*
 * Checks AudioCacheMap on its own under Robolectric: eviction by least recent use and its deletion
 * callback, merging, the save and load round trip through the app's private files, failures and
 * cancellation on both, and the file paths it makes for URIs. Each test builds fresh maps, and the
 * file tests share the Robolectric application context for storage.
 */
package com.mivorio.dev230101.app279725;

import static org.junit.Assert.*;

import android.content.Context;

import com.mivorio.dev230101.app279725.CacheItem.CacheStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void dropsTheLeastRecentlyUsedItemAndOnlyReportsAFileThatExisted() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity two; the listener records each eviction as its key plus the result it was
        // given, which the asserts read as whether a file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, result) -> deleted.add(fromUri + " " + result));
        File file = File.createTempFile("lru", ".mp3");
        map.setFilePath("a", file.getPath());
        map.setFilePath("b", "/no/such/file");
        // Touching a makes b the least recently used, so b goes first when c arrives.
        map.isCached("a");

        // A third item overflows the capacity of two and evicts b, but b's path names no file, so
        // the listener hears nothing.
        map.setCached("c", true);
        assertFalse(map.hasItem("b"));
        assertTrue(deleted.isEmpty());
        // d overflows again; now a is the oldest, so its temp file is deleted and reported with
        // true.
        map.setCached("d", true);
        assertFalse(map.hasItem("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);
    }

    @Test
    public void mergeLetsTheOtherMapWin() {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("both", CacheStatus.ERROR);
        map.setStatus("mine", CacheStatus.READY);
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("both", CacheStatus.DOWNLOADED);

        // For a key both maps hold, the other map's entry replaces ours; keys only we hold stay.
        map.merge(other);
        assertEquals(CacheStatus.DOWNLOADED, map.getItem("both").status);
        assertTrue(map.hasItem("mine"));
    }

    @Test
    public void saveThenLoadGivesBackTheItems() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setSizeAndStatus("http://h/x.mp3", 42, CacheStatus.DOWNLOADED);
        map.setCached("http://h/x.mp3", true);
        map.setFilePath("http://h/x.mp3", "/cache/x.mp3");
        // A null cancel signal means the save runs with no way to stop it.
        map.save(context, "round.cache", null);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "round.cache", null);
        CacheItem item = loaded.getItem("http://h/x.mp3");
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertEquals(42, item.sizeKb);
        // getFileName gives back only the name part of the stored path.
        assertEquals("x.mp3", loaded.getFileName("http://h/x.mp3"));
    }

    @Test
    public void missingCorruptAndCancelledFiles() throws Exception {
        try {
            // A file that was never written surfaces as FileNotFoundException rather than as an
            // empty map.
            new AudioCacheMap().load(context, "missing.cache", null);
            fail();
        } catch (FileNotFoundException expected) {
        }

        try (FileOutputStream out = context.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // One tab-separated line whose status field names no CacheStatus constant.
            out.write("key\tNOT_A_STATUS\ttrue\t1\t/p\n".getBytes());
        }
        try {
            new AudioCacheMap().load(context, "bad.cache", null);
            fail();
        } catch (IOException expected) {
            // A malformed line fails as a plain IOException, kept apart from the missing-file
            // case.
            assertFalse(expected instanceof FileNotFoundException);
        }

        AudioCacheMap map = new AudioCacheMap();
        map.setCached("kept", true);
        map.save(context, "kept.cache", null);
        map.setCached("new", true);
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        // Saving with a signal that is already cancelled leaves the earlier kept.cache in place,
        // so the item added after the first save is not found.
        map.save(context, "kept.cache", cancelled);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "kept.cache", null);
        assertFalse(loaded.hasItem("new"));
        AudioCacheMap stopped = new AudioCacheMap();
        // Loading with the cancelled signal stops before filling the map, so not even kept comes
        // in.
        stopped.load(context, "kept.cache", cancelled);
        assertFalse(stopped.hasItem("kept"));
    }

    @Test
    public void distinctUrisGetDistinctFilesInTheCacheDirectory() {
        AudioCacheMap map = new AudioCacheMap();
        // Two URIs with the same last segment still get different paths, each keeping the .mp3
        // extension and sitting directly in the map's directory.
        String one = map.makeFilePath("http://h/a/song.mp3");
        assertNotEquals(one, map.makeFilePath("http://h/b/song.mp3"));
        assertTrue(one.endsWith(".mp3"));
        assertEquals(map.getDirectory(), new File(one).getParent());
    }
}
