/*
 * One StandInServer handles all nine ports, so the listener count, the peak and the unique
 * addresses are shared by every screen rather than kept per station.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the web the audio screens reach, which can't be had here: the file host of their
 * remote tracks and podcast feed, and a SHOUTcast v1 radio station. It listens on localhost at
 * the port of each screen (8000 plus the screen number's last two digits) and serves:
 * /media/NAME (the audio files beside it), /feed.xml (feed.xml beside it, its {base} replaced by
 * this server's address), /stream (stream.mp3 over and over, as a live stream) and /7.html (the
 * station's status line, built from the listeners it has now and has had).
 *
 * Start it from the project folder with: java stubs/server/StandInServer.java
 */
public class StandInServer {
    private static final int[] SCREENS = {52, 53, 54, 56, 57, 58, 59, 60, 62};
    private static final int MAX_LISTENERS = 32;

    private final Path folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> unique = new HashSet<>();
    private int peak;

    StandInServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        StandInServer station = new StandInServer(Paths.get(args.length > 0 ? args[0] : "stubs/server"));
        for (int screen : SCREENS) {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000 + screen), 0);
            server.createContext("/", station::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Serving " + station.folder + " on localhost ports 8052 to 8062");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + exchange.getLocalAddress().getPort();
        if (path.equals("/feed.xml")) {
            String feed = new String(Files.readAllBytes(folder.resolve("feed.xml")), StandardCharsets.UTF_8).replace("{base}", base);
            send(exchange, 200, "application/rss+xml", feed.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            // The fields follow SHOUTcast v1's 7.html order (current, status, peak, max, unique,
            // bitrate, title), but status 1, bitrate 16 and the title Stream Song are fixed here,
            // whereas a real server reports its source's state, bitrate and current song.
            String status = listeners.get() + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + ",16,Stream Song";
            send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.US_ASCII));
        } else if (path.equals("/stream")) {
            stream(exchange);
        } else if (path.startsWith("/media/") && Files.isRegularFile(folder.resolve("media").resolve(path.substring(7)))) {
            send(exchange, 200, "audio/mpeg", Files.readAllBytes(folder.resolve("media").resolve(path.substring(7))));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Plays stream.mp3 again and again, at about its bitrate, until the listener leaves.
     */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] song = Files.readAllBytes(folder.resolve("media/stream.mp3"));
        synchronized (this) {
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peak = Math.max(peak, listeners.incrementAndGet());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                for (int i = 0; i < song.length; i += 2000) {
                    out.write(song, i, Math.min(2000, song.length - i));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
