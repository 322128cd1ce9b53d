/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's side: what only a renderer would know of a URI (its duration and tracks), registered
 * the way Robolectric's ShadowMediaPlayer takes media info. Nothing registered: unknown duration,
 * no tracks.
 */
public final class RegisteredMedia {
    private static final Map<String, RegisteredMedia> BY_URI = new ConcurrentHashMap<>();

    public final long durationMs;
    public final List<TrackGroup> groups;

    private RegisteredMedia(long durationMs, List<TrackGroup> groups) {
        this.durationMs = durationMs;
        this.groups = groups;
    }

    /**
     * Each track is a map with "type" ("video", "audio" or "text"), an optional "group" number
     * (tracks of one type and group share a group; default 0), and Format's keys.
     */
    public static void register(String uri, long durationMs, List<? extends Map<String, ?>> tracks) {
        Map<String, List<Format>> grouped = new LinkedHashMap<>();
        Map<String, Integer> types = new LinkedHashMap<>();
        for (Map<String, ?> track : tracks) {
            int type = trackType(String.valueOf(track.get("type")));
            Object group = track.get("group");
            String key = type + "/" + (group == null ? 0 : group);
            types.put(key, type);
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(new Format(track));
        }
        List<TrackGroup> groups = new ArrayList<>();
        grouped.forEach((key, formats) -> groups.add(new TrackGroup(types.get(key), formats)));
        BY_URI.put(uri, new RegisteredMedia(durationMs, groups));
    }

    public static RegisteredMedia forUri(String uri) {
        return BY_URI.getOrDefault(uri, new RegisteredMedia(C.TIME_UNSET, List.of()));
    }

    private static int trackType(String name) {
        switch (name) {
            case "video": return C.TRACK_TYPE_VIDEO;
            case "audio": return C.TRACK_TYPE_AUDIO;
            case "text": return C.TRACK_TYPE_TEXT;
            default: throw new IllegalArgumentException("Unknown track type " + name);
        }
    }
}
