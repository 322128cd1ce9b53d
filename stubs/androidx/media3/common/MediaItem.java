/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class MediaItem {
    public final String mediaId;
    public final LocalConfiguration localConfiguration;
    /**
     * Always an empty map in this stub. media3's MediaItem holds a MediaMetadata object here,
     * which its Builder can set.
     */
    public final Map<String, Object> mediaMetadata = Collections.emptyMap();

    private MediaItem(String mediaId, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId;
        this.localConfiguration = localConfiguration;
    }

    /**
     * Only the id, URI, MIME type, DRM and subtitle settings are copied here. media3's buildUpon
     * also carries over the item's other settings, such as its metadata.
     */
    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.mediaId = mediaId;
        if (localConfiguration != null) {
            builder.uri = localConfiguration.uri;
            builder.mimeType = localConfiguration.mimeType;
            builder.drmConfiguration = localConfiguration.drmConfiguration;
            builder.subtitleConfigurations = localConfiguration.subtitleConfigurations;
        }
        return builder;
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final DrmConfiguration drmConfiguration;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            drmConfiguration = builder.drmConfiguration;
            subtitleConfigurations = builder.subtitleConfigurations;
        }
    }

    public static final class Builder {
        private String mediaId = "";
        private Uri uri;
        private String mimeType;
        private DrmConfiguration drmConfiguration;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDrmConfiguration(DrmConfiguration drmConfiguration) {
            this.drmConfiguration = drmConfiguration;
            return this;
        }

        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> subtitleConfigurations) {
            this.subtitleConfigurations = List.copyOf(subtitleConfigurations);
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, uri == null ? null : new LocalConfiguration(this));
        }
    }

    public static final class DrmConfiguration {
        public final UUID scheme;
        public final Uri licenseUri;
        public final Map<String, String> licenseRequestHeaders;

        private DrmConfiguration(Builder builder) {
            scheme = builder.scheme;
            licenseUri = builder.licenseUri;
            licenseRequestHeaders = builder.licenseRequestHeaders;
        }

        public static final class Builder {
            private final UUID scheme;
            private Uri licenseUri;
            private Map<String, String> licenseRequestHeaders = Collections.emptyMap();

            public Builder(UUID scheme) {
                this.scheme = scheme;
            }

            public Builder setLicenseUri(Uri licenseUri) {
                this.licenseUri = licenseUri;
                return this;
            }

            public Builder setLicenseRequestHeaders(Map<String, String> headers) {
                this.licenseRequestHeaders = Map.copyOf(headers);
                return this;
            }

            public DrmConfiguration build() {
                return new DrmConfiguration(this);
            }
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            selectionFlags = builder.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private int selectionFlags;

            public Builder(Uri uri) {
                this.uri = uri;
            }

            public Builder setMimeType(String mimeType) {
                this.mimeType = mimeType;
                return this;
            }

            public Builder setSelectionFlags(int selectionFlags) {
                this.selectionFlags = selectionFlags;
                return this;
            }

            public SubtitleConfiguration build() {
                return new SubtitleConfiguration(this);
            }
        }
    }
}
