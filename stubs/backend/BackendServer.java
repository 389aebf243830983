// Stand-in for the app's backend: a small JDK-only HTTP server serving the server list, the Trojan
// config, the Trojan password file and the remote config from the data files in stubs/data, and
// taking the server report. The app reaches it when the system property app.api.base names it.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class BackendServer {

    /** Path to data file. */
    private static final String[][] FILES = {
            {"/serverlistV2.php", "serverlist.json"},
            {"/troserverlist.php", "troserverlist.json"},
            {"/trojan_pwd.txt", "trojan_pwd.txt"},
            {"/config.php", "config.json"},
    };

    public final HttpServer server;
    public final File dataDir;
    /** Paths answered with 503, as a backend that is down. */
    public final Set<String> down = new CopyOnWriteArraySet<>();
    /** The bodies of the server reports received. */
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public BackendServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The API base to put in the app.api.base property. */
    public String base() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (down.contains(path)) {
            body = null;
        } else if (path.equals("/s/serversV2") && exchange.getRequestMethod().equals("POST")) {
            reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
        } else {
            for (String[] file : FILES) {
                if (file[0].equals(path)) {
                    body = Files.readAllBytes(new File(dataDir, file[1]).toPath());
                }
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(down.contains(path) ? 503 : 404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Runs the backend alone: java backend.BackendServer [port] [data dir]. */
    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("backend at " + backend.base());
    }
}
