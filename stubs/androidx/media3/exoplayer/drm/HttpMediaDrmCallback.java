/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.exoplayer.drm;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DefaultHttpDataSource;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Posts each key request to the license URL through the data source factory. */
public final class HttpMediaDrmCallback implements MediaDrmCallback {
    private final String licenseUrl;
    private final DefaultHttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties = new HashMap<>();

    public HttpMediaDrmCallback(String licenseUrl, DefaultHttpDataSource.Factory dataSourceFactory) {
        this.licenseUrl = licenseUrl;
        this.dataSourceFactory = dataSourceFactory;
    }

    public void setKeyRequestProperty(String name, String value) {
        keyRequestProperties.put(name, value);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, byte[] request) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("Content-Type", C.PLAYREADY_UUID.equals(uuid) ? "text/xml" : "application/octet-stream");
        properties.putAll(keyRequestProperties);
        DefaultHttpDataSource dataSource = dataSourceFactory.createDataSource();
        try (InputStream in = dataSource.open(Uri.parse(licenseUrl), request, properties)) {
            return in.readAllBytes();
        } finally {
            dataSource.close();
        }
    }
}
