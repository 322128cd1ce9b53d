/*
 * Hosts a native media player inside a Flutter platform view and lets Dart control it over a
 * method channel that belongs to this view. The constructor reads the creation arguments (url,
 * license, scheme, fit, headers) and builds an HTTP data source that carries the given headers. It
 * attaches a DRM session manager when a license is given and starts playback at once when a url is
 * given. Method calls then query or change the shared player and view until dispose releases both.
 * A screen wake lock is held while the Flutter view is attached and dropped on detach or dispose.
 */
package com.calmerex.app;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public final class DrmPlayerView implements PlatformView {

    private final Context context;
    private final MethodChannel channel;
    private final PlayerView playerView;
    private final ExoPlayer player;
    /**
     * Null whenever no lock is held; releaseWakeLock always resets it to null, so the next attach
     * creates a fresh lock.
     */
    private PowerManager.WakeLock wakeLock;

    public DrmPlayerView(Context context, int viewId, Map<?, ?> args, BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(args, "params");
        Intrinsics.checkNotNullParameter(messenger, "messenger");

        this.context = context;
        // The view id in the channel name gives every view instance its own channel, so the Dart
        // side must build the same name to reach this view.
        channel = new MethodChannel(messenger, "com.calmerex.app/drm_player_" + viewId);
        // Missing arguments become "" through stringArg, so a missing scheme later selects
        // ClearKey and a missing fit selects RESIZE_MODE_FIT.
        final String url = stringArg(args, "url");
        final String licenseUrl = stringArg(args, "license");
        final String scheme = stringArg(args, "scheme").toLowerCase(Locale.ROOT);
        final Map<?, ?> headers = mapArg(args, "headers");

        playerView = new PlayerView(context);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setUseController(false);
        playerView.setFocusable(true);
        playerView.setFocusableInTouchMode(true);
        playerView.setResizeMode(resizeMode(stringArg(args, "fit")));

        // The header lookup ignores case, and toStringMap drops User-Agent from the request
        // properties, so the agent is set only here, with a fixed fallback when the caller gives
        // none.
        String userAgent = headerValue(headers, "User-Agent");
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(25000)
                .setUserAgent(userAgent == null ? "Screenify+/1.0 (Android TV)" : userAgent)
                .setDefaultRequestProperties(toStringMap(headers));

        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
        // DRM is configured only for a non-blank license; otherwise the factory keeps its default
        // session manager. The provider runs for each media item and builds a new manager each
        // time, sharing the same data source factory, so license requests carry the caller's
        // headers too.
        if (!StringsKt.isBlank(licenseUrl)) {
            mediaSourceFactory.setDrmSessionManagerProvider(item ->
                    buildDrmSessionManager(scheme, licenseUrl, dataSourceFactory));
        }

        player = new ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .build();
        playerView.setPlayer(player);

        // With a blank url the player is created but stays idle, because nothing is prepared.
        if (!StringsKt.isBlank(url)) {
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .build();
            player.setMediaItem(mediaItem);
            player.prepare();
            player.setPlayWhenReady(true);
        }

        // The handler is registered last, so calls only arrive once the player and view exist.
        channel.setMethodCallHandler(this::onMethodCall);
    }

    @Override
    public View getView() {
        return playerView;
    }

    @Override
    public void dispose() {
        // The handler is removed before the player is released, so no late channel call can reach
        // a released player.
        releaseWakeLock();
        channel.setMethodCallHandler(null);
        playerView.setPlayer(null);
        player.release();
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        // Attach and detach are paired, so the wake lock is held only while the view is on screen.
        keepScreenOn(true);
    }

    @Override
    public void onFlutterViewDetached() {
        keepScreenOn(false);
    }

    private void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method == null) {
            result.notImplemented();
            return;
        }
        switch (call.method) {
            case "isPlaying":
                result.success(player.isPlaying());
                break;
            case "position":
                result.success(player.getCurrentPosition());
                break;
            case "duration":
                // getDuration returns a negative constant while the length is unknown, and that is
                // reported as 0.
                long dur = player.getDuration();
                result.success(dur >= 0 ? dur : 0);
                break;
            case "playOrPause":
                // This toggles on isPlaying, so a player that is buffering with playWhenReady
                // already true is set to true again and stays the same.
                player.setPlayWhenReady(!player.isPlaying());
                result.success(null);
                break;
            case "setRate": {
                Number rate = call.argument("rate");
                // A missing rate falls back to normal speed, 1.0.
                player.setPlaybackSpeed((rate != null ? rate : 1.0).floatValue());
                result.success(null);
                break;
            }
            case "seekTo": {
                Number ms = call.argument("milliseconds");
                long target = (ms != null ? ms : 0).longValue();
                if (target < 0) target = 0;
                long duration = player.getDuration();
                // Only a positive duration counts as known; otherwise the target is clamped at 0
                // but not above. Example: milliseconds 90000 with duration 60000 seeks to 60000.
                Long knownDuration = duration > 0 ? duration : null;
                if (knownDuration != null && target > knownDuration) target = knownDuration;
                player.seekTo(target);
                result.success(null);
                break;
            }
            case "seekBy": {
                Number ms = call.argument("milliseconds");
                long deltaMs = (ms != null ? ms : 0).longValue();
                // Relative seek from the current position, clamped like seekTo. Example: position
                // 5000 and milliseconds -10000 give -5000, which becomes 0.
                long target = player.getCurrentPosition() + deltaMs;
                if (target < 0) target = 0;
                long duration = player.getDuration();
                Long knownDuration = duration > 0 ? duration : null;
                if (knownDuration != null && target > knownDuration) target = knownDuration;
                player.seekTo(target);
                result.success(null);
                break;
            }
            case "setFit":
                // Any value other than "cover" or "fill", null included, falls back to fit.
                playerView.setResizeMode(resizeMode(call.argument("fit")));
                result.success(null);
                break;
            case "getVideoTracks": {
                List<Object> tracks = new ArrayList<>();
                Tracks tracksData = player.getCurrentTracks();
                for (Tracks.Group group : tracksData.getGroups()) {
                    for (int i = 0; i < group.length; i++) {
                        Format format = group.getTrackFormat(i);
                        String mimeType = format.sampleMimeType != null ? format.sampleMimeType : "";
                        // A track counts as video if its group is of video type, if its MIME type
                        // starts with video/, or if it reports a width, so a group without a
                        // declared type is still listed.
                        if (group.getType() == C.TRACK_TYPE_VIDEO
                                || mimeType.startsWith("video/")
                                || format.width > 0) {
                            // Track ids are "<group identity hash>_<track index>", parsed back in setVideoTrack
                            tracks.add(MapsKt.mapOf(new Pair[]{
                                    new Pair("id", System.identityHashCode(group) + "_" + i),
                                    new Pair("width", format.width == Format.NO_VALUE ? 0 : format.width),
                                    new Pair("height", format.height == Format.NO_VALUE ? 0 : format.height),
                                    new Pair("bitrate", format.bitrate == Format.NO_VALUE ? 0 : format.bitrate),
                                    new Pair("selected", group.isTrackSelected(i))
                            }));
                        }
                    }
                }
                result.success(tracks);
                break;
            }
            case "setVideoTrack": {
                String id = call.argument("id");
                // "auto" removes every video override, which returns video choice to the track
                // selector.
                if ("auto".equals(id)) {
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                            .buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                            .build());
                } else {
                    // A malformed id, a missing id or a non-numeric part is ignored without error
                    // and the call still succeeds.
                    List<String> parts = id != null ? StringsKt.split(id, new String[]{"_"}, false, 0) : null;
                    if (parts != null && parts.size() == 2) {
                        Integer groupId = StringsKt.toIntOrNull(parts.get(0));
                        Integer trackIndex = StringsKt.toIntOrNull(parts.get(1));
                        if (groupId != null && trackIndex != null) {
                            // An id only matches while that same group object is still among the
                            // current tracks; if none matches, the selection stays as it is.
                            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                                if (System.identityHashCode(group) == groupId) {
                                    // setOverrideForType replaces any earlier video override,
                                    // pinning playback to the single chosen track index.
                                    player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                                            .buildUpon()
                                            .setOverrideForType(new TrackSelectionOverride(
                                                    group.getMediaTrackGroup(),
                                                    CollectionsKt.listOf(trackIndex)
                                            )).build());
                                    break;
                                }
                            }
                        }
                    }
                }
                result.success(null);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    private DefaultDrmSessionManager buildDrmSessionManager(
            String scheme,
            String licenseUrl,
            DefaultHttpDataSource.Factory dataSourceFactory
    ) {
        // The scheme picks the DRM system UUID, and the license string picks an HTTP or a local
        // callback.
        UUID uuid = drmUuid(scheme);
        MediaDrmCallback callback = drmCallback(uuid, licenseUrl, dataSourceFactory);
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(callback);
    }

    private MediaDrmCallback drmCallback(UUID uuid, String licenseUrl, DefaultHttpDataSource.Factory dataSourceFactory) {
        String value = StringsKt.trim(licenseUrl).toString();
        if (value.startsWith("http://") || value.startsWith("https://")) {
            HttpMediaDrmCallback callback = new HttpMediaDrmCallback(value, dataSourceFactory);
            // For ClearKey the license request body is JSON, so the request is marked as such;
            // Widevine and PlayReady keep the default headers.
            if (Intrinsics.areEqual(uuid, C.CLEARKEY_UUID)) {
                callback.setKeyRequestProperty("Content-Type", "application/json");
            }
            return callback;
        }
        // Anything that is not a URL is treated as inline ClearKey data
        return new LocalMediaDrmCallback(clearKeyPayload(value));
    }

    private byte[] clearKeyPayload(String value) {
        // The "clearkey:" or "ClearKey:" prefix is stripped, and text that already starts with "{"
        // is sent as given, as the JSON key response.
        String trimmed = StringsKt.trim(StringsKt.removePrefix(StringsKt.removePrefix(value, "clearkey:"), "ClearKey:")).toString();
        if (StringsKt.startsWith(trimmed, "{", false)) {
            return trimmed.getBytes(StandardCharsets.UTF_8);
        }

        // "kid:key", "kid,key" or "kid|key"; the first separator found after position 0 wins
        Integer separator = null;
        // The candidates are tried in this order, so "a,b:c" splits at ':' and a separator found
        // only at index 0 is skipped.
        for (char candidate : new char[]{':', ',', '|'}) {
            int index = trimmed.indexOf(candidate);
            if (index > 0) {
                separator = index;
                break;
            }
        }

        // Without a usable separator the text is used unchanged as the response bytes.
        if (separator == null) {
            return trimmed.getBytes(StandardCharsets.UTF_8);
        }

        String keyId = toBase64Url(trimmed.substring(0, separator));
        String key = toBase64Url(trimmed.substring(separator + 1));
        // trimIndent removes the blank first and last lines and the indent, leaving one line of
        // ClearKey JSON with a single oct key.
        String json = StringsKt.trimIndent("\n            {\"keys\":[{\"kty\":\"oct\",\"kid\":\"" + keyId
                + "\",\"k\":\"" + key + "\"}],\"type\":\"temporary\"}\n        ");
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private String toBase64Url(String value) {
        // Surrounding whitespace and quote characters are stripped before the input is checked.
        String unquoted = StringsKt.trim(value).toString();
        unquoted = StringsKt.trim(unquoted, '"', '\'');
        String cleaned = StringsKt.replace(unquoted, "-", "", false);
        cleaned = StringsKt.replace(cleaned, " ", "", false);
        // Hex input is decoded and re-encoded; anything else is assumed to already be base64
        if (cleaned.length() % 2 == 0 && Pattern.compile("^[0-9a-fA-F]+$").matcher(cleaned).matches()) {
            byte[] bytes = new byte[cleaned.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                int index = i * 2;
                bytes[i] = (byte) Integer.parseInt(cleaned.substring(index, index + 2), 16);
            }
            return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        // This path starts from the unquoted text, not the cleaned one, switches '+' and '/' to
        // '-' and '_', and drops trailing '='; for example "ab+/==" becomes "ab-_".
        return StringsKt.trimEnd(StringsKt.replace(StringsKt.replace(unquoted, '+', '-', false), '/', '_', false), '=');
    }

    private UUID drmUuid(String scheme) {
        // The scheme was lowercased in the constructor, so these are substring checks on lowercase
        // text; anything else, "" included, selects ClearKey.
        if (StringsKt.contains(scheme, "widevine", false)) return C.WIDEVINE_UUID;
        if (StringsKt.contains(scheme, "playready", false)) return C.PLAYREADY_UUID;
        return C.CLEARKEY_UUID;
    }

    private int resizeMode(String fit) {
        // "cover" crops to fill the view, "fill" stretches, and anything else letterboxes.
        if ("cover".equals(fit)) return AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
        if ("fill".equals(fit)) return AspectRatioFrameLayout.RESIZE_MODE_FILL;
        return AspectRatioFrameLayout.RESIZE_MODE_FIT;
    }

    private String stringArg(Map<?, ?> args, String name) {
        Object value = args.get(name);
        return value != null ? value.toString() : "";
    }

    private Map<?, ?> mapArg(Map<?, ?> args, String name) {
        Object value = args.get(name);
        // A value that is missing or not a map yields an empty map, so the header handling never
        // sees null.
        return value instanceof Map<?, ?> map ? map : MapsKt.emptyMap();
    }

    private String headerValue(Map<?, ?> headers, String name) {
        // Only the first entry whose key matches the name, ignoring case, is used; a null value
        // gives null just as a missing header does.
        Object match = headers.entrySet().stream()
                .filter(entry -> entry.getKey() != null
                        && entry.getKey().toString().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
        if (match instanceof Map.Entry<?, ?> entry && entry.getValue() != null) {
            return entry.getValue().toString();
        }
        return null;
    }

    private Map<String, String> toStringMap(Map<?, ?> headers) {
        Map<String, String> output = new LinkedHashMap<>();
        headers.forEach((key, value) -> {
            // A null key is kept and becomes the string "null", as does a null value, through
            // String.valueOf.
            if (key == null || !key.toString().equalsIgnoreCase("User-Agent")) {
                output.put(String.valueOf(key), String.valueOf(value));
            }
        });
        return output;
    }

    private void keepScreenOn(boolean enabled) {
        try {
            Object powerService = context.getSystemService(Context.POWER_SERVICE);
            PowerManager powerManager = powerService instanceof PowerManager ? (PowerManager) powerService : null;
            if (powerManager == null) return;
            if (enabled) {
                // A lock is created only when none is held, so repeated attaches do not stack
                // locks. The 2 * 60 * 60 * 1000 = 7,200,000 ms timeout lets it lapse after two
                // hours even if it is never released.
                if (wakeLock == null) {
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                            "Screenify+:DRMPlayer"
                    );
                    if (wakeLock != null) {
                        wakeLock.acquire(2 * 60 * 60 * 1000L);
                    }
                }
            } else {
                releaseWakeLock();
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseWakeLock() {
        try {
            if (wakeLock != null) {
                wakeLock.release();
            }
        } catch (Exception ignored) {
        } finally {
            // The field is cleared even when release throws, so a failed release never blocks a
            // later lock.
            wakeLock = null;
        }
    }
}
