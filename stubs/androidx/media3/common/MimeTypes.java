/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.common;

public final class MimeTypes {
    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_MATROSKA = "video/x-matroska";
    public static final String VIDEO_AVI = "video/x-msvideo";
    public static final String VIDEO_FLV = "video/x-flv";
    public static final String VIDEO_MP2T = "video/mp2t";
    public static final String VIDEO_WEBM = "video/webm";
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_MPD = "application/dash+xml";

    private MimeTypes() {
    }
}
