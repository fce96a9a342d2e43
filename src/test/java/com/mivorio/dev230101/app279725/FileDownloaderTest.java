/*
 * Tests the FileDownloader service against a local HTTP server that chooses its answer by the
 * path's ending (audio for .mp3, HTML for .html, 404 otherwise) and records each request's Accept
 * header. Requests are intents built by download() with a URI and a target path, and results come
 * back as local broadcasts through Host. The tests cover progress and the extras passed through,
 * naming a file inside a folder, the error cases, keeping an existing file, and cancelling
 * mid-transfer.
 */
package com.mivorio.dev230101.app279725;

import static com.mivorio.dev230101.app279725.FileDownloader.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Rule
    public final Host host = new Host();
    // 2.5 MiB: past the 2 MiB progress chunk once.
    private final byte[] body = new byte[5 * 512 * 1024];
    /**
     * Synchronized because the server's handler threads add to it while the test reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Seed 1 gives the same body on every run.
        new Random(1).nextBytes(body);
        server = Host.serve(exchange -> {
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3"))
                Host.respond(exchange, 200, "audio/mpeg", body);
            else if (path.endsWith(".html"))
                Host.respond(exchange, 200, "text/html; charset=utf-8", "<p>".getBytes());
            else
                Host.respond(exchange, 404, "text/plain", "no".getBytes());
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Intent download(String path, String toPath) {
        return new Intent(host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, Host.url(server, path))
                .putExtra(EXTRA_TO_PATH, toPath);
    }

    @Test
    public void downloadsToPathWithProgressAndTheRequestExtras() throws Exception {
        File file = new File(folder.getRoot(), "song.mp3");
        // test.REQUEST is an extra the downloader has no use for; the asserts show it copied onto
        // the answers.
        host.start(download("/song.mp3", file.getPath()).putExtra(EXTRA_ACCEPT_HEADER, "audio/*").putExtra("test.REQUEST", 7));

        assertEquals(file.getPath(), host.await("FileDownloader.broadcast.DOWNLOADING").getStringExtra(EXTRA_TO_PATH));
        Intent progress = host.await("FileDownloader.broadcast.PROGRESS");
        assertEquals(body.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        // The first PROGRESS taken carries the full length as its total and at least 2 MiB done.
        assertTrue(progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0) >= 2 * 1024 * 1024);
        assertEquals(7, progress.getIntExtra("test.REQUEST", 0));
        Intent done = host.await("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(7, done.getIntExtra("test.REQUEST", 0));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The Accept extra goes out as the request's Accept header.
        assertEquals("audio/*", accepts.get(0));
    }

    @Test
    public void guessesTheFileNameInAFolder() throws Exception {
        // With a folder as the target, the file is named after the URI's last segment, here
        // track.mp3.
        host.start(download("/track.mp3", folder.getRoot().getPath()));

        File file = new File(folder.getRoot(), "track.mp3");
        assertEquals(file.getPath(), host.await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresAnswerErrorAndAnExistingFileIsKept() throws Exception {
        host.start(download("/gone", new File(folder.getRoot(), "gone").getPath()));
        // A 404 answer becomes an ERROR whose message contains the status code.
        assertTrue(host.await("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));

        File page = new File(folder.getRoot(), "page");
        // Listing text/html as unacceptable makes the download fail on the response type, and no
        // file is left at the target.
        host.start(download("/page.html", page.getPath())
                .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html"))));
        assertTrue(host.await("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(page.exists());

        // A null target path is refused with the invalid-parameters message.
        host.start(download("/song.mp3", null));
        assertEquals(host.app.getString(R.string.error_invalid_parameters),
                host.await("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA_ERROR_MESSAGE));

        File existing = folder.newFile("old.mp3");
        // Counting the requests made so far shows that the next download never reaches the server.
        int requests = accepts.size();
        // With EXTRA_OVERWRITE false and the file present, the answer is DOWNLOADED with the
        // existing path, and the empty file is left untouched.
        host.start(download("/song.mp3", existing.getPath()).putExtra(EXTRA_OVERWRITE, false));
        assertEquals(existing.getPath(), host.await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(EXTRA_TO_PATH));
        assertEquals(requests, accepts.size());
        assertEquals(0, existing.length());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // This handler sends the headers and 1 KB, then holds back the rest until released, so the
        // transfer is mid-way when the cancel arrives.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1024);
                out.flush();
                // The wait is capped at ten seconds, so the handler thread ends even if the test
                // fails.
                release.await(10, TimeUnit.SECONDS);
                out.write(body, 1024, body.length - 1024);
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        File file = new File(folder.getRoot(), "slow.mp3");
        Intent request = download("/slow.mp3", file.getPath());
        host.start(request);
        host.await("FileDownloader.broadcast.DOWNLOADING");

        // The cancel names the download by the same FROM_URI it was started with.
        host.start(new Intent(ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI)));
        assertEquals(request.getStringExtra(EXTRA_FROM_URI),
                host.await("FileDownloader.broadcast.CANCELLED").getStringExtra(EXTRA_FROM_URI));
        // Once the server is released, a second CANCELLED arrives, and no DOWNLOADED ever does.
        release.countDown();
        host.await("FileDownloader.broadcast.CANCELLED");
        assertFalse(host.has("FileDownloader.broadcast.DOWNLOADED"));
    }
}
