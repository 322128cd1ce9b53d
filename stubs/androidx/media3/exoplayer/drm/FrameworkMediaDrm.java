/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer.drm;

public final class FrameworkMediaDrm {
    /** Supplies the platform's DRM for a scheme. */
    public interface Provider {
    }

    public static final Provider DEFAULT_PROVIDER = new Provider() {
    };

    private FrameworkMediaDrm() {
    }
}
