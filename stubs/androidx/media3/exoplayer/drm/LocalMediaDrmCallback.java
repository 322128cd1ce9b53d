/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer.drm;

import java.util.UUID;

/** Hands back the key response it was given. */
public final class LocalMediaDrmCallback implements MediaDrmCallback {
    private final byte[] keyResponse;

    public LocalMediaDrmCallback(byte[] keyResponse) {
        this.keyResponse = keyResponse;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, byte[] request) {
        return keyResponse;
    }
}
