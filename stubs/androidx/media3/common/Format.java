/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.common;

import java.util.Map;

/** One track's format, made from the media info the host side registers for a URI. */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final String language;
    public final String sampleMimeType;
    public final String containerMimeType;
    public final String codecs;
    public final int width;
    public final int height;
    public final int bitrate;
    public final int channelCount;
    public final int sampleRate;

    /** Keys: id, label, language, mimeType, containerMimeType, codecs, width, height, bitrate, channels, sampleRate. */
    public Format(Map<String, ?> info) {
        id = text(info, "id");
        label = text(info, "label");
        language = text(info, "language");
        sampleMimeType = text(info, "mimeType");
        containerMimeType = text(info, "containerMimeType");
        codecs = text(info, "codecs");
        width = number(info, "width");
        height = number(info, "height");
        bitrate = number(info, "bitrate");
        channelCount = number(info, "channels");
        sampleRate = number(info, "sampleRate");
    }

    private static String text(Map<String, ?> info, String key) {
        Object value = info.get(key);
        return value == null ? null : value.toString();
    }

    private static int number(Map<String, ?> info, String key) {
        Object value = info.get(key);
        return value instanceof Number ? ((Number) value).intValue() : NO_VALUE;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + sampleMimeType + ", " + language + ", " + width + "x" + height + ")";
    }
}
