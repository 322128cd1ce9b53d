package com.calmerex.app;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A loopback HTTP server: serves bodies by path (with Range), records each request's headers and body. */
final class Loopback implements AutoCloseable {
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    final List<String> posts = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** Pause after each 16 KiB written, so a transfer can be stopped half-way. */
    volatile long chunkDelayMs;
    /** Answer 200 with the whole body even when a Range is asked for. */
    volatile boolean ignoreRange;
    /** A Content-Length to announce instead of the body's own (the connection then ends early). */
    volatile long announcedLength;

    Loopback() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders());
            byte[] posted = exchange.getRequestBody().readAllBytes();
            if ("POST".equals(exchange.getRequestMethod())) posts.add(new String(posted));
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = ignoreRange ? null : exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(range == null ? 200 : 206, announcedLength > 0 ? announcedLength : body.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = from; i < body.length; i += 16384) {
                    out.write(body, i, Math.min(16384, body.length - i));
                    out.flush();
                    if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    String serve(String path, byte[] body) {
        bodies.put(path, body);
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
