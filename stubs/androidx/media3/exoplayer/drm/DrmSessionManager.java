/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer.drm;

/** Gets the keys a protected item needs before it plays. */
public interface DrmSessionManager {
    /** The key response; throws when it cannot be had. */
    byte[] acquireKeys() throws Exception;
}
