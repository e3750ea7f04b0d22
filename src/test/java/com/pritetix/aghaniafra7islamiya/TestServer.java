/*
 * An HTTP server on a localhost port for the tests. serve registers a status, content type and
 * body for a path; the handler answers each request from that table, or with an empty 404, and
 * counts requests per path. Bodies go out in flushed 1 KB chunks with an optional pause after
 * each, so a test can watch a download while it runs. stop must be called to free the port.
 */
package com.pritetix.aghaniafra7islamiya;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A station and file host on localhost for the tests: each path answers with what the test set,
 * any other with 404. It counts the requests for each path.
 */
class TestServer {
    private final HttpServer server;
    /**
     * Each value is {Integer status, String content type, byte[] body}, read back by position with
     * casts in the handler.
     */
    private final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /** Pause after each 1 KB of a body, so a download can be caught while it runs. */
    volatile int pauseMillis;

    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests for unknown paths count too.
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            Object[] page = pages.get(path);
            byte[] body = page != null ? (byte[]) page[2] : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", page != null ? (String) page[1] : "text/plain");
            // Given length 0, as for an unknown path or an empty body, HttpServer sends chunked
            // encoding instead of a Content-Length.
            exchange.sendResponseHeaders(page != null ? (Integer) page[0] : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A 2500-byte body goes out as 1024, 1024 and 452 bytes, with a pause after each
                // chunk while pauseMillis is above zero.
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (pauseMillis > 0)
                        Thread.sleep(pauseMillis);
                }
            } catch (InterruptedException | IOException e) {
                // The client went away
            }
        });
        server.start();
    }

    TestServer serve(String path, int status, String type, byte[] body) {
        pages.put(path, new Object[]{status, type, body});
        return this;
    }

    TestServer serve(String path, String type, String body) {
        // getBytes() uses the platform's default charset.
        return serve(path, 200, type, body.getBytes());
    }

    /** One of the stand-in server's audio files. */
    TestServer serveMedia(String path, String file) throws IOException {
        // The path is relative to the working directory, so the tests must run from the project
        // folder.
        return serve(path, 200, "audio/mpeg", Files.readAllBytes(Paths.get("stubs/server/media", file)));
    }

    int count(String path) {
        AtomicInteger n = requests.get(path);
        return n != null ? n.get() : 0;
    }

    void stop() {
        server.stop(0);
    }
}
