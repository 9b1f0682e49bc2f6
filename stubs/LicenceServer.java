/*
 * Stand-in for the carrier's licence (MRC) server, written for local runs: it is not the real server.
 * It listens on 127.0.0.1 (port from the first argument, default 8642) and answers every request with
 * "refused". It never answers "valid", so the game's licence check never passes against it.
 *
 * Run: java stubs/LicenceServer.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            System.out.println("licence request: " + exchange.getRequestURI());
            byte[] body = "refused".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("licence stand-in listening on 127.0.0.1:" + port);
    }
}
