/*
 * Tests the platform view registered under com.calmerex.app/drm_player. Each test builds a
 * DartSide and serves a 100-byte manifest, which RegisteredMedia records as 60 seconds long with
 * SD and HD video tracks. view() creates the view through the engine's platform views controller
 * and waits until its ExoPlayer plays. Per-view calls go to com.calmerex.app/drm_player_ followed
 * by the view id. The tests check headers to media and license servers, inline ClearKey forms,
 * seek clamping, track choice, and wake lock and release on detach and dispose.
 */
package com.calmerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RegisteredMedia;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.calmerex.app.console.DartSide;

import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The DRM player view, created through the view type MainActivity registers. */
@RunWith(RobolectricTestRunner.class)
public class DrmPlayerViewTest {
    private static final String TYPE = "com.calmerex.app/drm_player";
    private final Loopback http;
    private DartSide dart;
    private String url;

    public DrmPlayerViewTest() throws Exception {
        http = new Loopback();
    }

    @Before
    public void setUp() {
        dart = new DartSide();
        url = http.serve("/v.mpd", new byte[100]);
        // The tracks are listed SD first, so HD is index 1 in the getVideoTracks reply.
        RegisteredMedia.register(url, 60_000, List.of(
                Map.of("type", "video", "id", "sd", "width", 640, "height", 360, "bitrate", 800_000),
                Map.of("type", "video", "id", "hd", "width", 1920, "height", 1080, "bitrate", 5_000_000)));
    }

    @After
    public void tearDown() {
        http.close();
    }

    private PlatformView view(int id, Map<String, Object> args) {
        PlatformView view = dart.engine.getPlatformViewsController().createView(TYPE, id, args);
        // Waits up to 10 s for playback, so a view that never starts playing fails here.
        assertTrue(DartSide.await(() -> player(view).isPlaying()));
        return view;
    }

    private static ExoPlayer player(PlatformView view) {
        return (ExoPlayer) ((PlayerView) view.getView()).getPlayer();
    }

    private Object call(int id, String method, Map<String, Object> args) {
        DartSide.Reply reply = dart.call("com.calmerex.app/drm_player_" + id, method, args);
        assertEquals("success", reply.kind);
        return reply.value;
    }

    @Test
    public void createSendsHeadersToMediaAndLicenseServers() {
        // The license is served from the same server, and its body is an empty key set.
        String license = http.serve("/license", "{\"keys\":[]}".getBytes());
        PlatformView view = view(1, Map.of("url", url, "license", license, "scheme", "ClearKey",
                "headers", Map.of("X-Token", "t", "user-agent", "UA/2"), "fit", "cover"));
        // The license POST is the only post: a request for no key ids with type temporary. It is
        // also the first request recorded, with a JSON content type.
        assertEquals(List.of("{\"kids\":[],\"type\":\"temporary\"}"), http.posts);
        assertEquals("application/json", http.requests.get(0).getFirst("Content-Type"));
        // The first two requests must both carry the custom headers, and the value given under
        // user-agent must arrive as User-Agent.
        for (int i = 0; i < 2; i++) {
            assertEquals("t", http.requests.get(i).getFirst("X-Token"));
            assertEquals("UA/2", http.requests.get(i).getFirst("User-Agent"));
        }
        // The fit value cover gives RESIZE_MODE_ZOOM.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, ((PlayerView) view.getView()).getResizeMode());
    }

    @Test
    public void inlineClearKeyFormsBecomeOneJsonKeySet() throws Exception {
        // Kid bytes 01 02 and key bytes 03 04 appear as unpadded base64url, AQI and AwQ.
        String expected = "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"AQI\",\"k\":\"AwQ\"}],\"type\":\"temporary\"}";
        Map<String, String> forms = new HashMap<>();
        forms.put("0102:0304", expected);
        // The hex form may carry a prefix in any case, dashes, spaces and a comma. The base64 form
        // may use quotes, padding and | as its separator.
        forms.put("clearkey: 01-02 , 0304", expected);
        forms.put("ClearKey:\"AQI=\"|AwQ=", expected);
        // A license that is already JSON, and text with no separator, pass through unchanged.
        forms.put("{\"keys\":[]}", "{\"keys\":[]}");
        forms.put("nosep", "nosep");
        // Each form gets its own view id, starting at 10.
        int id = 10;
        for (Map.Entry<String, String> form : forms.entrySet()) {
            ExoPlayer player = player(view(id++, Map.of("url", url, "license", form.getKey())));
            MediaItem item = player.getCurrentMediaItem();
            // acquireKeys returns the key set handed to the DRM session for the current item.
            byte[] keys = player.mediaSourceFactory.drmSessionManagerFor(item).acquireKeys();
            assertEquals(form.getKey(), form.getValue(), new String(keys, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void playbackCallsClampSeeksAndToggle() {
        PlatformView view = view(2, Map.of("url", url, "fit", "contain"));
        ExoPlayer player = player(view);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, ((PlayerView) view.getView()).getResizeMode());
        // Duration and positions come back as Long.
        assertEquals(60_000L, call(2, "duration", null));
        assertEquals(true, call(2, "isPlaying", null));
        call(2, "playOrPause", null);
        assertEquals(false, call(2, "isPlaying", null));
        // Seeks clamp to [0, duration]: 90000 gives 60000, 5000 - 8000 gives 0, and 0 + 70000
        // gives 60000.
        call(2, "seekTo", Map.of("milliseconds", 90_000));
        assertEquals(60_000L, call(2, "position", null));
        call(2, "seekTo", Map.of("milliseconds", 5000));
        call(2, "seekBy", Map.of("milliseconds", -8000));
        assertEquals(0L, call(2, "position", null));
        call(2, "seekBy", Map.of("milliseconds", 70_000));
        assertEquals(60_000L, call(2, "position", null));
        call(2, "setRate", Map.of("rate", 1.5));
        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);
        // setRate without a rate resets the speed to 1.
        call(2, "setRate", Map.of());
        assertEquals(1f, player.getPlaybackSpeed(), 0f);
        call(2, "setFit", Map.of("fit", "fill"));
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((PlayerView) view.getView()).getResizeMode());
    }

    @Test
    public void videoTrackIdsSelectATrackAndAutoClearsTheChoice() {
        view(3, Map.of("url", url));
        List<?> tracks = (List<?>) call(3, "getVideoTracks", null);
        assertEquals(2, tracks.size());
        Map<?, ?> hd = (Map<?, ?>) tracks.get(1);
        assertEquals(1920, hd.get("width"));
        assertEquals(false, hd.get("selected"));

        // Choosing the id the track list reported marks HD selected. An unknown id such as 1_x
        // leaves HD selected. auto leaves index 0, SD, marked selected.
        call(3, "setVideoTrack", Map.of("id", hd.get("id")));
        assertEquals(true, ((Map<?, ?>) ((List<?>) call(3, "getVideoTracks", null)).get(1)).get("selected"));
        call(3, "setVideoTrack", Map.of("id", "1_x"));
        assertEquals(true, ((Map<?, ?>) ((List<?>) call(3, "getVideoTracks", null)).get(1)).get("selected"));
        call(3, "setVideoTrack", Map.of("id", "auto"));
        assertEquals(true, ((Map<?, ?>) ((List<?>) call(3, "getVideoTracks", null)).get(0)).get("selected"));
    }

    @Test
    public void screenStaysOnWhileAttachedAndDisposeReleasesAll() {
        PlatformView view = view(4, Map.of("url", url));
        // The latest wake lock is the one the view took while attached.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        view.onFlutterViewDetached();
        assertFalse(lock.isHeld());
        // Reattaching takes a new lock, so the latest one is fetched again.
        view.onFlutterViewAttached(view.getView());
        lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        ExoPlayer player = player(view);
        // Dispose must release the lock and the player and unregister the view's channel, so a
        // later call gets notImplemented.
        assertTrue(dart.engine.getPlatformViewsController().disposeView(4));
        assertFalse(lock.isHeld());
        assertTrue(player.isReleased());
        assertEquals("notImplemented", dart.call("com.calmerex.app/drm_player_4", "isPlaying", null).kind);
    }
}
