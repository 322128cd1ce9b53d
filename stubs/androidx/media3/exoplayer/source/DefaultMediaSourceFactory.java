/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;

/** Loads items through its data source factory, with the DRM session manager its provider gives. */
public final class DefaultMediaSourceFactory {
    public final DefaultHttpDataSource.Factory dataSourceFactory;
    private DrmSessionManagerProvider drmSessionManagerProvider;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
        this.drmSessionManagerProvider = provider;
        return this;
    }

    /**
     * The provider's manager; without a provider, an item's own DRM configuration gets one that
     * posts to its license URI with its request headers; null for an item without DRM.
     */
    public DrmSessionManager drmSessionManagerFor(MediaItem item) {
        if (drmSessionManagerProvider != null) {
            return drmSessionManagerProvider.get(item);
        }
        MediaItem.DrmConfiguration drm = item.localConfiguration == null ? null : item.localConfiguration.drmConfiguration;
        if (drm == null || drm.licenseUri == null) {
            return null;
        }
        HttpMediaDrmCallback callback = new HttpMediaDrmCallback(drm.licenseUri.toString(), dataSourceFactory);
        drm.licenseRequestHeaders.forEach(callback::setKeyRequestProperty);
        return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(drm.scheme,
                androidx.media3.exoplayer.drm.FrameworkMediaDrm.DEFAULT_PROVIDER).build(callback);
    }
}
