package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside servers that the app reaches and that can't be had here. It listens
 * on 127.0.0.1 and the app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort), so the
 * app's URLs stay as written. Each route answers by host and path from the files in stubs/data/.
 */
public class StubServer {

    /** One outside server: answers the request if it is for its host, else returns false. */
    public interface Route {
        boolean handle(String host, URI uri, HttpExchange exchange) throws IOException;
    }

    static final List<Route> ROUTES = new ArrayList<>();

    static {
        ROUTES.add(new DictRoutes());
        ROUTES.add(new RssRoutes());
    }

    /** The folder of the data files: stubs/data below the project folder. */
    public static Path data(String name) {
        return Paths.get(System.getProperty("stub.data", "stubs/data")).resolve(name);
    }

    public static String read(String name) throws IOException {
        return new String(Files.readAllBytes(data(name)), "UTF-8");
    }

    public static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the server on 127.0.0.1 at the port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            try {
                for (Route route : ROUTES) {
                    if (route.handle(host, uri, exchange)) {
                        return;
                    }
                }
                send(exchange, 404, "text/plain", ("no route for " + host + uri.getPath()).getBytes("UTF-8"));
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
            }
        });
        server.start();
        return server;
    }

    /** Points this JVM's HTTP connections at the server. */
    public static void useAsProxy(HttpServer server) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub server on 127.0.0.1:" + server.getAddress().getPort());
    }
}
