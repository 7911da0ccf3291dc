// Stand-in for the site's server, which stores uploads and serves them.
// Arguments: the port (on loopback) and the folder. POST stores the body
// under the path's last segment in the folder; GET serves that file, 404
// when there is none.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SiteServer {
    public static void main(final String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    static HttpServer start(final int port, final File folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, folder));
        server.start();
        return server;
    }

    static void handle(final HttpExchange exchange, final File folder) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (exchange.getRequestMethod().equals("POST")) {
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            exchange.sendResponseHeaders(200, -1);
        } else if (file.isFile()) {
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
