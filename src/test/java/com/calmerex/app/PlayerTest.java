/*
 * Drives the player channel as Dart would, through DartSide, against media served by Loopback and
 * registered with RegisteredMedia for the same URL. The player should then report a 60000 ms
 * stream with one 1280x720 video track and two audio tracks. Each test reads replies for success
 * values or error codes and watches the events channel for state, duration, position and error
 * events. The tests cover textures, request headers, DRM license fetching, transport controls,
 * track selection, switching engines to MediaPlayer and back, and teardown.
 */
package com.calmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import androidx.media3.exoplayer.RegisteredMedia;

import com.calmerex.app.console.DartSide;
import com.calmerex.app.console.DartSide.Reply;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The texture player on com.calmerex.app/exoplayer, through MainActivity's wiring. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String CH = "com.calmerex.app/exoplayer";
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and tearDown
     * stops it.
     */
    private final Loopback http;
    private DartSide dart;
    private List<Object> events;
    private String url;

    public PlayerTest() throws Exception {
        http = new Loopback();
    }

    @Before
    public void setUp() {
        dart = new DartSide();
        // Collects every message sent on the events channel, in arrival order. Tests clear it to
        // look only at events that come later.
        events = dart.listen("com.calmerex.app/exoplayer_events");
        // The body is 1000 zero bytes. The duration and tracks the tests expect are the ones
        // registered here for this URL.
        url = http.serve("/a.mp4", new byte[1000]);
        RegisteredMedia.register(url, 60_000, List.of(
                Map.of("type", "video", "id", "v", "width", 1280, "height", 720),
                Map.of("type", "audio", "id", "en", "language", "en"),
                Map.of("type", "audio", "id", "fr", "language", "fr", "group", 1)));
    }

    @After
    public void tearDown() {
        http.close();
    }

    private Reply call(String method, Object args) {
        return dart.call(CH, method, args);
    }

    /**
     * Asserts success and uses the reply's toString as the message, so a failing call shows its
     * error code.
     */
    private Object value(String method, Object args) {
        Reply reply = call(method, args);
        assertEquals(reply.toString(), "success", reply.kind);
        return reply.value;
    }

    /**
     * Events are maps of type and data, and Map.of equality needs the data to match in type too: a
     * duration is found with 60_000L, not 60_000.
     */
    private boolean sawEvent(String type, Object data) {
        return events.contains(Map.of("type", type, "data", data));
    }

    /**
     * setSource must answer with the exo engine. The duration event then marks the registered
     * stream as loaded.
     */
    private void playReady(Map<String, Object> source) {
        assertEquals(Map.of("engine", "exo"), value("setSource", source));
        assertTrue(DartSide.await(() -> sawEvent("duration", 60_000L)));
    }

    @Test
    public void initializeHandsOutANewTextureEachTime() {
        Object first = ((Map<?, ?>) value("initialize", null)).get("textureId");
        Object second = ((Map<?, ?>) value("initialize", null)).get("textureId");
        // Texture ids come back as Long, and each initialize call gives a different one.
        assertTrue(first instanceof Long);
        assertTrue(!first.equals(second));
    }

    @Test
    public void setSourceSendsTheHeadersAndReportsTheStream() {
        value("initialize", null);
        playReady(Map.of("url", url, "headers", Map.of("X-Token", "t", "User-Agent", "UA/1"), "formatHint", "mp4"));
        // The first HTTP request the player makes must carry both the custom header and the given
        // User-Agent.
        assertEquals("t", http.requests.get(0).getFirst("X-Token"));
        assertEquals("UA/1", http.requests.get(0).getFirst("User-Agent"));
        // ready must be the very first event after setSource, ahead of any state event.
        assertTrue(events.get(0).equals(Map.of("type", "ready", "data", true)));
        assertTrue(sawEvent("state", "buffering") && sawEvent("state", "ready"));
        assertTrue(sawEvent("videoSize", Map.of("width", 1280, "height", 720)));
        assertTrue(sawEvent("playing", true) && sawEvent("rendered", true));
        // Leaves time for at least one position event to be sent while playing.
        DartSide.idle(600);
        assertTrue(events.stream().anyMatch(e -> ((Map<?, ?>) e).get("type").equals("position")));
    }

    @Test
    public void setSourceRejectsABlankUrl() {
        assertEquals("INVALID_URL", call("setSource", Map.of("url", " ")).code);
        // The blank URL was never kept, so a retry finds no URL to use.
        assertEquals("NO_URL", call("retryWithFallback", null).code);
    }

    @Test
    public void aMissingFileComesBackAsAnErrorEventOnce() {
        value("setSource", Map.of("url", http.url("/missing.mp4")));
        assertTrue(DartSide.await(() -> sawEvent("state", "idle")));
        List<Object> errors = events.stream().filter(e -> ((Map<?, ?>) e).get("type").equals("error")).toList();
        // A 404 must produce exactly one error event, not one per attempt.
        assertEquals(1, errors.size());
        String message = (String) ((Map<?, ?>) errors.get(0)).get("data");
        // The message starts with the engine name, then the error code name, and ends with the
        // cause message.
        assertTrue(message, message.startsWith("EXOPLAYER\n\nerrorCodeName:\nERROR_CODE_IO_BAD_HTTP_STATUS"));
        assertTrue(message, message.endsWith("causeMessage:\nResponse code: 404"));
    }

    @Test
    public void drmLicensesArePostedOrHandedInline() {
        String license = http.serve("/license", "{\"keys\":[]}".getBytes());
        playReady(Map.of("url", url, "drmLicenseUrl", license, "drmScheme", "clearkey", "headers", Map.of("X-Token", "t")));
        // The clearkey license is fetched with one POST.
        assertEquals(1, http.posts.size());
        // The source headers reach the first request.
        assertEquals("t", http.requests.get(0).getFirst("X-Token"));

        events.clear();
        // A drmLicenseUrl that is not an http URL is used without a request, so the POST count
        // stays at 1.
        playReady(Map.of("url", url, "drmLicenseUrl", "0102:0304", "drmScheme", "clearkey"));
        assertEquals(1, http.posts.size());

        // The license path is not served (404), so widevine setup should end in a license
        // acquisition error event.
        value("setSource", Map.of("url", url, "drmLicenseUrl", http.url("/nolicense"), "drmScheme", "widevine"));
        assertTrue(DartSide.await(() -> events.stream().anyMatch(e -> String.valueOf(e).contains("ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED"))));
    }

    @Test
    public void transportControlsReachTheEngine() {
        // Before any source is set there is no engine, and getDuration answers -1 instead of an
        // error.
        assertEquals("NO_ENGINE", call("play", null).code);
        assertEquals(-1L, value("getDuration", null));
        playReady(Map.of("url", url));
        assertEquals(60_000L, value("getDuration", null));
        assertEquals(true, value("isPlaying", null));
        value("pause", null);
        assertEquals(false, value("isPlaying", null));
        value("seekTo", Map.of("ms", 1500));
        // The seek shows up at once in getPosition and later as a position event.
        assertEquals(1500L, value("getPosition", null));
        assertTrue(DartSide.await(() -> sawEvent("position", 1500L)));
        value("setRate", Map.of("rate", 2.0));
        value("setVolume", Map.of("volume", 0.5));
        value("play", null);
        // At rate 2.0, 100 ms of play moves about 200 ms of media. From 1500 that gives a lower
        // bound of 1700.
        DartSide.idle(100);
        long position = (Long) value("getPosition", null);
        assertTrue("advances at twice the speed: " + position, position >= 1700);
    }

    @Test
    public void trackIndicesFromTheListsSelectThatTrackAndReenableItsType() {
        playReady(Map.of("url", url));
        List<?> audio = (List<?>) value("audioTracks", null);
        assertEquals(2, audio.size());
        Map<?, ?> french = (Map<?, ?>) audio.get(1);
        assertEquals("fr", french.get("language"));

        // The index given in the track list is passed back unchanged to select that track.
        value("selectAudioTrack", Map.of("index", french.get("index")));
        assertEquals(List.of(false, true), selected("audioTracks"));
        // Index -1 turns audio off, so neither track is selected.
        value("selectAudioTrack", Map.of("index", -1));
        assertEquals(List.of(false, false), selected("audioTracks"));
        // Selecting a track again turns its type back on.
        value("selectAudioTrack", Map.of("index", ((Map<?, ?>) audio.get(0)).get("index")));
        assertEquals(List.of(true, false), selected("audioTracks"));
        // Changing audio leaves the single video track selected.
        assertEquals(List.of(true), selected("videoTracks"));

        value("loadSubtitle", Map.of("url", http.serve("/s.vtt", "WEBVTT".getBytes())));
        // The subtitle is added asynchronously, so the test waits until the list holds it.
        assertTrue(DartSide.await(() -> ((List<?>) value("subtitleTracks", null)).size() == 1));
        Map<?, ?> subtitle = (Map<?, ?>) ((List<?>) value("subtitleTracks", null)).get(0);
        assertEquals("text/vtt", subtitle.get("mimeType"));
        value("selectSubtitleTrack", Map.of("index", subtitle.get("index")));
        assertEquals(List.of(true), selected("subtitleTracks"));
        // A call without a url is refused in the same way as a blank one.
        assertEquals("INVALID_URL", call("loadSubtitle", Map.of()).code);
    }

    /**
     * Collects the selected flags in list order, for example [false, true] when the second track
     * is chosen.
     */
    private List<Object> selected(String list) {
        return ((List<?>) value(list, null)).stream().map(t -> (Object) ((Map<?, ?>) t).get("selected")).toList();
    }

    @Test
    public void retrySwitchesEnginesBothWays() {
        // Robolectric's MediaPlayer needs media info registered for a data source. This gives it
        // 60000 ms and no preparation delay, so the fallback engine can become ready.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        playReady(Map.of("url", url));
        assertEquals(Map.of("engine", "mediaplayer"), value("retryWithFallback", null));
        assertTrue(DartSide.await(() -> sawEvent("engine", "mediaplayer") && sawEvent("state", "ready")));
        assertEquals(true, value("isPlaying", null));
        assertEquals(60_000L, value("getDuration", null));
        // Track selection works only on the exo engine, and the fallback lists no tracks.
        assertEquals("NOT_EXOPLAYER", call("selectVideoTrack", Map.of("index", 0)).code);
        assertEquals(List.of(), value("videoTracks", null));
        assertEquals(Map.of("engine", "exo"), value("retryWithFallback", null));
        // The engine event may already have arrived before the reply is checked. Otherwise the
        // test waits for it.
        assertTrue(sawEvent("engine", "exo") || DartSide.await(() -> sawEvent("engine", "exo")));
    }

    @Test
    public void theFallbackKeepsTheDrmAndItsPlayerEndsWithTheNextSource() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the test can reach the fallback players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        String license = http.serve("/license", "{\"keys\":[]}".getBytes());
        playReady(Map.of("url", url, "drmLicenseUrl", license, "drmScheme", "clearkey"));
        assertEquals(1, http.posts.size());

        events.clear();
        value("retryWithFallback", null);
        assertTrue(DartSide.await(() -> sawEvent("playing", true)));
        // A buffering update during playback, delivered as MediaPlayer's event handler does
        MediaPlayer fallback = players.get(0);
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(fallback, "mOnBufferingUpdateListener");
        if (buffering != null) buffering.onBufferingUpdate(fallback, 40);
        DartSide.idle(50);
        // A buffering update during playback must not send a buffering state.
        assertFalse(sawEvent("state", "buffering"));

        assertEquals(Map.of("engine", "exo"), value("retryWithFallback", null));
        // Going back to exo keeps the DRM settings, so the license is posted a second time.
        assertTrue(DartSide.await(() -> http.posts.size() == 2));

        // A third retry creates a second MediaPlayer. The next setSource must release it, which
        // leaves it in END.
        value("retryWithFallback", null);
        playReady(Map.of("url", url));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void disposeAndEngineCleanUpStopPlayback() {
        playReady(Map.of("url", url));
        value("dispose", null);
        // After dispose, isPlaying still answers false, but the transport calls report that no
        // engine is left.
        assertEquals(false, value("isPlaying", null));
        assertEquals("NO_ENGINE", call("pause", null).code);

        playReady(Map.of("url", url));
        // Cleaning up the Flutter engine drops the player just as dispose does.
        dart.activity.cleanUpFlutterEngine(dart.engine);
        assertEquals("NO_ENGINE", call("play", null).code);
    }
}
