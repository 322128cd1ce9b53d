/*
 * Tests the downloads channel end to end. Each test builds a fresh DartSide, listens on the
 * download events channel and serves one mebibyte of seeded random bytes from a Loopback server.
 * call() asserts a success reply and returns its value. awaitEvent() idles the looper until an
 * event map with the given "event" name arrives, then returns the first such map. The tests set
 * the server's chunk delay, Range handling and announced length to steer progress, pause and
 * resume, and they check the request headers the server records.
 */
package com.calmerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calmerex.app.console.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Downloads on com.calmerex.app/downloads, through MainActivity's wiring. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String CH = "com.calmerex.app/downloads";
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final Loopback http;
    /**
     * 1 << 20 = 1,048,576 bytes. They are filled from Random(7), so every run serves the same
     * content.
     */
    private final byte[] content = new byte[1 << 20];
    private DartSide dart;
    private List<Object> events;
    private String url;
    private File dest;

    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    public DownloadTest() throws Exception {
        http = new Loopback();
        new Random(7).nextBytes(content);
    }

    @Before
    public void setUp() {
        dart = new DartSide();
        // The listener is attached before any call, so no event from the first download is missed.
        events = dart.listen("com.calmerex.app/download_events");
        url = http.serve("/film.mp4", content);
        dest = new File(folder.getRoot(), "film.mp4");
    }

    @After
    public void tearDown() {
        http.close();
    }

    private Object call(String method, Map<String, Object> args) {
        DartSide.Reply reply = dart.call(CH, method, args);
        // The reply's text is the assertion message, so a failure shows the error code and
        // message.
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    private Map<?, ?> awaitEvent(String event) {
        // Each event is cast to Map, so a non-map event such as "end" or an "error ..." string
        // would fail here with a ClassCastException.
        assertTrue(event, DartSide.await(() -> events.stream().anyMatch(e -> event.equals(((Map<?, ?>) e).get("event")))));
        // Returns the first matching event, not the latest. Tests clear events before a second
        // round so an old event is not returned.
        return (Map<?, ?>) events.stream().filter(e -> event.equals(((Map<?, ?>) e).get("event"))).findFirst().get();
    }

    @Test
    public void startDownloadReportsProgressAndMovesTheFileIntoPlace() throws Exception {
        assertEquals(true, call("startDownload", Map.of("id", "a", "url", url, "path", dest.getPath())));
        // The assertion compares against a Long, so it holds only if totalBytes arrives as a Long.
        assertEquals((long) content.length, awaitEvent("completed").get("totalBytes"));
        Map<?, ?> progress = awaitEvent("progress");
        assertEquals("a", progress.get("id"));
        // Progress must be a Double in (0, 1].
        assertTrue((Double) progress.get("progress") > 0 && (Double) progress.get("progress") <= 1);
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
        // The download is written to path + ".tmp", and that file must be gone once the data is
        // moved into place.
        assertFalse(new File(dest.getPath() + ".tmp").exists());
        // The first request must ask for the identity encoding.
        assertEquals("identity", http.requests.get(0).getFirst("Accept-Encoding"));
    }

    @Test
    public void httpErrorsAndMissingArgumentsAreReported() {
        call("startDownload", Map.of("id", "b", "url", http.url("/gone"), "path", dest.getPath()));
        // A 404 arrives as an error event with "HTTP 404", while the start call itself still
        // replied with success.
        assertEquals("HTTP 404", awaitEvent("error").get("error"));
        // Removing each required argument in turn must give a MISSING error that names it, e.g.
        // "url required".
        for (String missing : List.of("id", "url", "path")) {
            Map<String, Object> args = new java.util.HashMap<>(Map.of("id", "c", "url", url, "path", dest.getPath()));
            args.remove(missing);
            DartSide.Reply reply = dart.call(CH, "startDownload", args);
            assertEquals("MISSING", reply.code);
            assertEquals(missing + " required", reply.message);
        }
        // pauseDownload without an id is MISSING as well, and an unknown method replies
        // notImplemented.
        assertEquals("MISSING", dart.call(CH, "pauseDownload", Map.of()).code);
        assertEquals("notImplemented", dart.call(CH, "nosuch", null).kind);
    }

    @Test
    public void pauseKeepsTheTempFileAndResumeAsksForTheRest() throws Exception {
        // A 20 ms delay between chunks keeps the download running long enough to pause it partway.
        http.chunkDelayMs = 20;
        call("startDownload", Map.of("id", "p", "url", url, "path", dest.getPath()));
        awaitEvent("progress");
        // A second start for an id that is already running replies false.
        assertEquals(false, call("startDownload", Map.of("id", "p", "url", url, "path", dest.getPath())));
        call("pauseDownload", Map.of("id", "p"));
        long received = ((Number) awaitEvent("paused").get("receivedBytes")).longValue();
        File tmp = new File(dest.getPath() + ".tmp");
        // The paused byte count must equal the temp file's length, which is the offset the resume
        // asks for.
        assertEquals(received, tmp.length());
        assertTrue(received < content.length);

        http.chunkDelayMs = 0;
        events.clear();
        // resumeFrom is sent as an int, as a small Dart integer would arrive through the codec.
        call("startDownload", Map.of("id", "p", "url", url, "path", dest.getPath(), "resumeFrom", (int) received));
        assertEquals((long) content.length, awaitEvent("completed").get("totalBytes"));
        // The second request must carry bytes=N-. For example, 65536 received bytes give
        // bytes=65536-.
        assertEquals("bytes=" + received + "-", http.requests.get(1).getFirst("Range"));
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void resumeStartsOverWhenTheServerOrTheTempFileCannotContinue() throws Exception {
        File tmp = new File(dest.getPath() + ".tmp");
        Files.write(tmp.toPath(), java.util.Arrays.copyOf(content, 1000));
        // With Range ignored, the server sends the whole body again, and the download must start
        // over rather than append to the 1000 bytes already there.
        http.ignoreRange = true;
        call("startDownload", Map.of("id", "r", "url", url, "path", dest.getPath(), "resumeFrom", 1000));
        assertEquals((long) content.length, awaitEvent("completed").get("totalBytes"));
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));

        http.ignoreRange = false;
        events.clear();
        // The second round sets resumeFrom 1000 again. The request it makes, requests.get(1), must
        // carry no Range header, and the finished file must still equal the full content.
        call("startDownload", Map.of("id", "r", "url", url, "path", dest.getPath(), "resumeFrom", 1000));
        awaitEvent("completed");
        assertEquals(null, http.requests.get(1).getFirst("Range"));
        assertArrayEquals(content, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void aLengthPast2GiBCountsTowardsProgress() {
        // 3,000,000,000 is above Integer.MAX_VALUE (2,147,483,647), so totalBytes must arrive as a
        // long with the full value.
        http.announcedLength = 3_000_000_000L;
        call("startDownload", Map.of("id", "big", "url", url, "path", dest.getPath()));
        assertEquals(3_000_000_000L, awaitEvent("progress").get("totalBytes"));
    }

    @Test
    public void cancelDeletesTheTempFile() {
        http.chunkDelayMs = 20;
        // Pausing an id that is not running must still reply with success.
        call("pauseDownload", Map.of("id", "x"));
        call("startDownload", Map.of("id", "x", "url", url, "path", dest.getPath()));
        awaitEvent("progress");
        call("cancelDownload", Map.of("id", "x"));
        awaitEvent("cancelled");
        assertFalse(new File(dest.getPath() + ".tmp").exists());
        assertFalse(dest.exists());

        events.clear();
        call("startDownload", Map.of("id", "x", "url", url, "path", dest.getPath()));
        awaitEvent("progress");
        call("pauseDownload", Map.of("id", "x"));
        // A cancel after a pause must still delete the temp file.
        call("cancelDownload", Map.of("id", "x"));
        awaitEvent("cancelled");
        assertFalse(new File(dest.getPath() + ".tmp").exists());
    }

    @Test
    public void aStartRightAfterCancelOwnsItsTempFileAndId() throws Exception {
        // With 500 ms between chunks, the cancelled transfer is still mid-chunk when the new start
        // arrives for the same id.
        http.chunkDelayMs = 500;
        call("startDownload", Map.of("id", "y", "url", url, "path", dest.getPath()));
        awaitEvent("progress");
        call("cancelDownload", Map.of("id", "y"));
        http.chunkDelayMs = 40;
        // The new start must be accepted even though the old transfer has not yet reported
        // cancelled.
        assertEquals(true, call("startDownload", Map.of("id", "y", "url", url, "path", dest.getPath())));
        awaitEvent("cancelled");
        call("pauseDownload", Map.of("id", "y"));
        long received = ((Number) awaitEvent("paused").get("receivedBytes")).longValue();
        // The paused length must match the temp file, so the old transfer's cancellation must not
        // have deleted or written to the new transfer's file.
        assertEquals(received, new File(dest.getPath() + ".tmp").length());
    }
}
