import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

/**
 * Stands in for the app's update server (default base address https://developer.example), which
 * can't be had here: serves the threat indicator feed (/indicators.json) and the version document
 * of the newest release (/version.json) from the data files beside this file, on 127.0.0.1 only.
 *
 * Run from the project directory: java stubs/feed-server/FeedServer.java [port] [data dir]
 * (port 8080 and stubs/feed-server unless given; port 0 picks a free one).
 */
public final class FeedServer {
    private static final Set<String> DOCUMENTS = Set.of("/indicators.json", "/version.json");

    /** Serves the documents in dir on 127.0.0.1:port; read afresh on each request. */
    public static HttpServer start(int port, Path dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = dir.resolve(path.substring(1));
            byte[] body = DOCUMENTS.contains(path) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs/feed-server").toAbsolutePath();
        HttpServer server = start(port, dir);
        System.out.println("Serving " + dir + " on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
