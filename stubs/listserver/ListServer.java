/*
 * Stand-in for the list server the app fetches its channel and movie lists from: serves
 * channels.json and movies.json of this folder as /channels and /movies on this machine.
 * Start it from the project's root: java stubs/listserver/ListServer.java [port]
 */
package listserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ListServer {
    /** The port of the app's list_server setting. */
    public static final int PORT = 8717;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (String list : new String[] {"channels", "movies"}) {
            server.createContext("/" + list, exchange -> {
                byte[] body = Files.readAllBytes(Path.of("stubs", "listserver", list + ".json"));
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("List server on http://127.0.0.1:" + port + "/ (channels, movies)");
    }
}
