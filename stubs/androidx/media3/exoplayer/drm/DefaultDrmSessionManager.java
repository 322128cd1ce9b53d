/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer.drm;

import androidx.media3.common.C;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Asks its callback for a key response for its scheme; an empty response is a failure. */
public final class DefaultDrmSessionManager implements DrmSessionManager {
    public final UUID uuid;
    public final FrameworkMediaDrm.Provider mediaDrmProvider;
    private final MediaDrmCallback callback;

    private DefaultDrmSessionManager(UUID uuid, FrameworkMediaDrm.Provider mediaDrmProvider, MediaDrmCallback callback) {
        this.uuid = uuid;
        this.mediaDrmProvider = mediaDrmProvider;
        this.callback = callback;
    }

    @Override
    public byte[] acquireKeys() throws Exception {
        // Without a renderer's media there is no key id to ask for: a ClearKey request names none.
        byte[] request = C.CLEARKEY_UUID.equals(uuid)
                ? "{\"kids\":[],\"type\":\"temporary\"}".getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        byte[] response = callback.executeKeyRequest(uuid, request);
        if (response == null || response.length == 0) {
            throw new IllegalStateException("Empty key response");
        }
        return response;
    }

    public static final class Builder {
        private UUID uuid = C.WIDEVINE_UUID;
        private FrameworkMediaDrm.Provider mediaDrmProvider = FrameworkMediaDrm.DEFAULT_PROVIDER;

        public Builder setUuidAndExoMediaDrmProvider(UUID uuid, FrameworkMediaDrm.Provider provider) {
            this.uuid = uuid;
            this.mediaDrmProvider = provider;
            return this;
        }

        public DefaultDrmSessionManager build(MediaDrmCallback callback) {
            return new DefaultDrmSessionManager(uuid, mediaDrmProvider, callback);
        }
    }
}
