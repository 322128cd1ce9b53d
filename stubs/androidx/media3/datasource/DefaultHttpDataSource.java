/* Stand-in for media3 (androidx.media3, not served by any reachable registry): keeps what it is told and reports it back. */
package androidx.media3.datasource;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Opens http(s) URIs with the factory's user agent, request properties, timeouts and redirect rule. */
public final class DefaultHttpDataSource {
    /**
     * Fetches http(s) URIs over HttpURLConnection and follows redirects itself; open takes a Uri,
     * a body and headers rather than media3's DataSpec.
     */
    private static final int MAX_REDIRECTS = 20;

    private final Factory factory;
    private HttpURLConnection connection;

    private DefaultHttpDataSource(Factory factory) {
        this.factory = factory;
    }

    /**
     * Sends a GET, or a POST of postBody when it is not null, with the default request properties
     * and then the given ones; answers the body of a 2xx response.
     */
    public InputStream open(Uri uri, byte[] postBody, Map<String, String> requestProperties) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; ; redirects++) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(factory.connectTimeoutMs);
            connection.setReadTimeout(factory.readTimeoutMs);
            connection.setInstanceFollowRedirects(false);
            factory.defaultRequestProperties.forEach(connection::setRequestProperty);
            requestProperties.forEach(connection::setRequestProperty);
            if (factory.userAgent != null) {
                connection.setRequestProperty("User-Agent", factory.userAgent);
            }
            if (postBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postBody);
                }
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Any 300 to 308 answer with a Location is followed, 304 to 306 included, and a POST
            // body is sent again on every hop, where media3 follows only 300 to 303, 307 and 308
            // and turns a POST into a GET on 300 to 303.
            if (code >= 300 && code <= 308 && location != null && redirects < MAX_REDIRECTS) {
                URL next = new URL(url, location);
                if (!next.getProtocol().equals(url.getProtocol()) && !factory.allowCrossProtocolRedirects) {
                    throw new IOException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to " + next.getProtocol() + ")");
                }
                connection.disconnect();
                url = next;
                continue;
            }
            // Past the twentieth redirect the 3xx answer ends here as
            // InvalidResponseCodeException, where media3 fails with a too-many-redirects error.
            if (code < 200 || code > 299) {
                Map<String, List<String>> headers = getResponseHeaders();
                connection.disconnect();
                throw new InvalidResponseCodeException(code, headers);
            }
            return connection.getInputStream();
        }
    }

    /** The last response's headers, without the status line's null key. */
    public Map<String, List<String>> getResponseHeaders() {
        return connection == null ? Collections.emptyMap() : new NullFilteringHeadersMap(connection.getHeaderFields());
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    public static final class InvalidResponseCodeException extends IOException {
        public final int responseCode;
        public final Map<String, List<String>> headerFields;

        public InvalidResponseCodeException(int responseCode, Map<String, List<String>> headerFields) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
            this.headerFields = headerFields;
        }
    }

    public static final class Factory {
        private final Map<String, String> defaultRequestProperties = new HashMap<>();
        private String userAgent;
        private int connectTimeoutMs = 8000;
        private int readTimeoutMs = 8000;
        private boolean allowCrossProtocolRedirects;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /** Replaces the properties sent with every request. */
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            defaultRequestProperties.clear();
            defaultRequestProperties.putAll(properties);
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Factory setAllowCrossProtocolRedirects(boolean allowCrossProtocolRedirects) {
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            return this;
        }

        public DefaultHttpDataSource createDataSource() {
            return new DefaultHttpDataSource(this);
        }
    }

    /** A view of HttpURLConnection's header map without its null key (the status line). */
    static final class NullFilteringHeadersMap extends AbstractMap<String, List<String>> {
        private final Map<String, List<String>> headers;

        NullFilteringHeadersMap(Map<String, List<String>> headers) {
            this.headers = headers;
        }

        static boolean hasNonNullKey(Map.Entry<?, ?> entry) {
            return entry.getKey() != null;
        }

        static boolean isNonNullKey(String key) {
            return key != null;
        }

        @Override
        public List<String> get(Object key) {
            return key == null ? null : headers.get(key);
        }

        @Override
        public boolean containsKey(Object key) {
            return key != null && headers.containsKey(key);
        }

        @Override
        public Set<String> keySet() {
            return headers.keySet().stream().filter(new NonNullKeyFilter(1)::apply).collect(Collectors.toCollection(LinkedHashSet::new));
        }

        @Override
        public Set<Map.Entry<String, List<String>>> entrySet() {
            return headers.entrySet().stream().filter(new NonNullKeyFilter(0)::apply).collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }
}
