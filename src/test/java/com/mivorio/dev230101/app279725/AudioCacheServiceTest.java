/*
 * Drives AudioCacheService end to end through the Host rule. A local HTTP server answers every
 * request with the same short body, the service is bound for direct calls and started with action
 * intents, and each outcome is read back as a local broadcast taken by Host.await. The tests cover
 * downloads with autoplay, errors, deletion, saving and loading the cache file through the loader,
 * saver and updater services that the service starts, merging another file, switching files
 * mid-download, and eviction. await pumps the started services and the main looper, so work that
 * the service hands on actually runs.
 */
package com.mivorio.dev230101.app279725;

import static com.mivorio.dev230101.app279725.Host.P;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.mivorio.dev230101.app279725.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Rule
    public final Host host = new Host();

    /**
     * Every path on the server serves these bytes as audio/mpeg, so any downloaded file can be
     * compared with them.
     */
    private final byte[] body = "ID3 audio".getBytes();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test; stop tears it down.
        server = Host.serve(exchange -> Host.respond(exchange, 200, "audio/mpeg", body));
        // Binding creates the service through Host, so later starts of the same class reach this
        // same instance.
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Intent action(String name) {
        // Action names are P plus AudioCache.action. plus the name, and the intent is addressed
        // explicitly to the service class.
        return new Intent(P + "AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    /**
     * Starts a plain download of a path on the test server, waits for its DOWNLOADED answer and
     * returns the URI it used.
     */
    private String download(String path) throws Exception {
        String uri = Host.url(server, path);
        host.start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        assertEquals(uri, host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        return uri;
    }

    /**
     * Reads a cache file straight from disk into a new map, apart from the service's in-memory
     * one.
     */
    private static AudioCacheMap read(Host host, String fileName) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(host.app, fileName, null);
        return map;
    }

    @Test
    public void downloadCachesTheFileAutoplaysAndSavesWhenTheLastOneEnds() throws Exception {
        // The service answers a switch to a file not yet on disk with ERROR; the ERROR is taken
        // here so that later awaits don't see it.
        service.switchCacheMap("downloads.cache", false);
        host.await("AudioCache.broadcast.ERROR");
        String uri = Host.url(server, "/a.mp3");
        // An immutable pending broadcast that the service fires once the download lands, seen
        // below among the broadcasts Robolectric records.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));

        assertEquals(uri, host.await("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        Intent downloaded = host.await("AudioCache.broadcast.DOWNLOADED");
        // The three status changes come as separate STATUS_CHANGE broadcasts, in this order.
        for (String status : new String[] {"QUEUED", "DOWNLOADING", "DOWNLOADED"})
            assertEquals(status, host.await("AudioCache.broadcast.STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
        CacheItem item = service.getCacheItem(uri);
        assertTrue(item.cached);
        assertEquals(item.filePath, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(Paths.get(item.filePath)));
        // The autoplay intent is a global broadcast, so it is read from the shadow app and not
        // from the local ones Host collects.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // No other download is running, so the end of this one saves the current file.
        assertEquals("downloads.cache", host.await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(read(host, "downloads.cache").isCached(uri));

        // The same URI again is already cached, so the answer is ALREADY_IN_CACHE with the same
        // path.
        host.start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        assertEquals(item.filePath, host.await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // An answer from the cache holds no download open: the next one to end saves again.
        String next = download("/b.mp3");
        host.await("AudioCache.broadcast.SAVED");
        assertTrue(read(host, "downloads.cache").isCached(next));
    }

    @Test
    public void failedDownloadAnswersError() throws Exception {
        String uri = Host.url(server, "/c.mp3");
        // The handler is swapped for one that serves HTML, after the URI was built, so the same
        // address now gives a type the service refuses.
        server.removeContext("/");
        server.createContext("/", exchange -> Host.respond(exchange, 200, "text/html", "<p>".getBytes()));
        host.start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));

        // The FILE extra of the error carries a message that names the refused MIME type.
        assertTrue(host.await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("text/html"));
        // The item stays in the map marked ERROR and is not cached.
        assertEquals(CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("/d.mp3");
        // The path is read before the delete, since the item no longer reports it as cached
        // afterwards.
        String path = service.getFilePath(uri);

        host.start(action("DELETE").putExtra(P + "extra.FROM_URI", uri));
        // DELETED reports the path that was removed.
        assertEquals(path, host.await("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void savesAndLoadsTheCurrentFile() throws Exception {
        service.switchCacheMap("library.cache", false);
        // This error carries an empty FILE extra.
        assertEquals("", host.await("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));

        // Nothing has changed since the switch, so an only-if-changed save writes no file; pump
        // runs any service that was started, so the check is real.
        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.pump();
        assertFalse(host.app.getFileStreamPath("library.cache").exists());

        // A change makes the next only-if-changed save go ahead.
        service.setItemStatus("k1", CacheStatus.DOWNLOADED);
        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // A change made after the saver wrote the file, but before its answer arrives, stays unsaved.
        host.start(shadowOf(host.app).getNextStartedService());
        File file = host.app.getFileStreamPath("library.cache");
        // Polls for up to about five seconds (500 rounds of 10 ms) until the saver's file appears,
        // then waits a little longer.
        for (int i = 0; i < 500 && !file.exists(); i++)
            Thread.sleep(10);
        Thread.sleep(5);
        service.setItemStatus("k2", CacheStatus.READY);
        assertEquals("library.cache", host.await("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // k2 is still unsaved, so this only-if-changed save runs and the file now holds it.
        host.start(action("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.await("AudioCache.broadcast.SAVED");
        assertTrue(read(host, "library.cache").hasItem("k2"));

        // LOAD_CACHE installs a new map object, yet k3, set after the last save, survives
        // alongside k1 from the file.
        AudioCacheMap before = service.cacheMap;
        service.setItemStatus("k3", CacheStatus.QUEUED);
        host.start(action("LOAD_CACHE"));
        assertEquals("library.cache", host.await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertNotSame(before, service.cacheMap);
        assertEquals(CacheStatus.DOWNLOADED, service.getCacheItem("k1").status);
        assertEquals(CacheStatus.QUEUED, service.getCacheItem("k3").status);

        // Another file named by LOAD_CACHE becomes the current one.
        AudioCacheMap other = new AudioCacheMap();
        other.setCached("o1", true);
        other.save(host.app, "other.cache", null);
        host.start(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "other.cache"));
        assertEquals("other.cache", host.await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        // The service's current file name follows the file that was loaded.
        assertEquals("other.cache", service.currentFileName);
        assertTrue(service.isCached("o1"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
        // An old file holding m1 is written directly and then merged into the map for
        // current.cache, which already holds c1.
        AudioCacheMap old = new AudioCacheMap();
        old.setCached("m1", true);
        old.save(host.app, "old.cache", null);
        service.switchCacheMap("current.cache", false);
        host.await("AudioCache.broadcast.ERROR");
        service.setItemStatus("c1", CacheStatus.READY);

        // The loader is started directly with MERGE_AND_DELETE, not through an AudioCache action.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "old.cache")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        assertEquals("old.cache", host.await("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached("m1"));
        assertTrue(service.hasItem("c1"));
        // The merged map is still the instance the static registry holds for current.cache.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("current.cache"));
        // The old file is marked not found, and it disappears later than LOADED arrives, hence the
        // polling below for up to about five seconds.
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "old.cache"));
        File file = host.app.getFileStreamPath("old.cache");
        for (int i = 0; i < 500 && file.exists(); i++)
            Thread.sleep(10);
        assertFalse(file.exists());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        service.switchCacheMap("first.cache", false);
        host.await("AudioCache.broadcast.ERROR");
        String uri = Host.url(server, "/e.mp3");
        host.start(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
        // The download began against first.cache; the switch before it ends means its result has
        // to be written to first.cache by the updater.
        service.switchCacheMap("second.cache", false);

        // The updater reports SAVED with the URI as its KEY.
        assertEquals(uri, host.await("AudioCacheUpdater.broadcast.SAVED").getStringExtra(P + "extra.KEY"));
        assertEquals(uri, host.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        AudioCacheMap first = read(host, "first.cache");
        assertTrue(first.isCached(uri));
        assertEquals(CacheStatus.DOWNLOADED, first.getItem(uri).status);
        // The current map, now for second.cache, never learns of the URI.
        assertFalse(service.hasItem(uri));
    }

    @Test
    public void updaterAnswersRequestsItCannotFinish() throws Exception {
        // A SET_DOWNLOADED request with no cache file name, key or path is answered with ERROR.
        Intent request = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class);
        // A copy is started, so the extras added to request below don't change the intent already
        // sent.
        host.start(new Intent(request));
        host.await("AudioCacheUpdater.broadcast.ERROR");

        // More lines than a pipe holds: the save waits, mid-file, on the pipe below until it is read.
        AudioCacheMap held = new AudioCacheMap();
        // Each of the 1000 lines carries a path of 100 'p' characters.
        for (int i = 0; i < 1000; i++)
            held.setFilePath("k" + i, new String(new char[100]).replace('\0', 'p'));
        // A plain save writes held.cache first, so the updater has a file to load.
        held.save(host.app, "held.cache", null);
        File pipe = host.app.getFileStreamPath("held.cache.tmp");
        // An exit code of 0 confirms that mkfifo made held.cache.tmp a named pipe; the test needs
        // that command on the path.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        AudioCacheUpdater updater = host.start(request.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "held.cache")
                .putExtra(P + "extra.KEY", "k0").putExtra(P + "extra.PATH", "/a.mp3"));
        // Opening a FIFO for reading blocks until a writer opens it, so the open runs on another
        // thread with a ten-second limit.
        try (InputStream in = Executors.newSingleThreadExecutor().submit(() -> new FileInputStream(pipe)).get(10, TimeUnit.SECONDS)) {
            // CANCEL while the save runs, and the service torn down as stopSelf asks.
            host.start(new Intent(P + "AudioCacheUpdater.action.CANCEL", null, host.app, AudioCacheUpdater.class));
            updater.onDestroy();
            while (in.read() != -1);
        }
        // CANCELLED answers the request once the pipe is drained.
        host.await("AudioCacheUpdater.broadcast.CANCELLED");
        // k0 on disk keeps the READY status it had before the request.
        assertEquals(CacheStatus.READY, read(host, "held.cache").getItem("k0").status);
    }

    @Test
    public void boundClientWorksOnTheCurrentMap() throws Exception {
        List<String> heard = new ArrayList<>();
        // The listener hears every status change of the current map, including the one the client
        // makes itself below.
        service.setStatusListener((fromUri, status) -> heard.add(status.name()));
        String uri = Host.url(server, "/f.mp3");

        // requestDownload returns true for this URI, which is not yet in the map.
        assertTrue(service.requestDownload(uri));
        host.await("AudioCache.broadcast.DOWNLOADED");
        assertTrue(service.hasItem(uri));
        assertTrue(service.isCached(uri));
        assertEquals(new File(service.getFilePath(uri)).getParent(), service.getCacheDirectory());
        assertEquals(new File(service.getFilePath(uri)).getName(), service.getFileName(uri));
        // Unpinning the item makes isCached report false.
        service.setItemPinned(uri, false);
        assertFalse(service.isCached(uri));
        service.setItemSizeAndStatus(uri, 12, CacheStatus.READY);
        assertEquals(12, service.getCacheItem(uri).sizeKb);
        // READY comes from setItemSizeAndStatus; setItemPinned adds no status change.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), heard);
        assertFalse(service.hasItem("never"));
    }

    @Test
    public void overCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        File file = File.createTempFile("lru", ".mp3");
        // An item pointing at a real temp file is put straight into the map first, so it becomes
        // the least recently used.
        service.cacheMap.setFilePath("first", file.getPath());
        // getDefaultCacheSize more items bring the count to one past capacity, which evicts first.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
            service.setItemSize("k" + i, 1);

        // The eviction is answered with DELETED, carrying the evicted key as FROM_URI.
        Intent deleted = host.await("AudioCache.broadcast.DELETED");
        assertEquals("first", deleted.getStringExtra(P + "extra.FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem("first"));
    }
}
