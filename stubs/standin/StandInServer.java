package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers, which can't be had: one HTTP server on 127.0.0.1 with the
 * gateway under /gateway (form POSTs {gw}/{ACTION}, map downloads {gw}/maps/{file}) and the REST
 * API under /openapi (JSON, Bearer tokens), which also answers the SPTS price offers under /spts.
 * State lives in a Store: loaded from the data files in stubs/standin/data, changed in memory.
 * Point the app at it with AppSession.applyTestServerConfig and the URLs of urls().
 *
 * Alone: java -cp target/classes:$(cat target/cp.txt) standin.StandInServer [port] [data dir]
 */
public class StandInServer {
    public final Store store;
    /** "METHOD path" of every request, oldest first. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public StandInServer(int port, File dataDir) throws IOException {
        this.store = new Store(dataDir);
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/gateway", new GatewayApi(this));
        this.server.createContext("/openapi", new RestApi(this));
        this.server.createContext("/spts", new RestApi(this));
        this.server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1 at port (0: any free one) with the data of dataDir. */
    public static StandInServer start(int port, File dataDir) throws IOException {
        StandInServer standIn = new StandInServer(port, dataDir);
        standIn.server.start();
        return standIn;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The test-server configuration for AppSession.applyTestServerConfig. */
    public String urls() {
        return "{\"label\":\"stand-in\",\"gateway\":\"" + baseUrl() + "/gateway\",\"openapi\":\"" + baseUrl() + "/openapi\",\"spts\":\"" + baseUrl() + "/spts\"}";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/standin/data");
        StandInServer standIn = start(port, dataDir);
        System.out.println("Stand-in server on " + standIn.baseUrl() + ", test-server configuration: " + standIn.urls());
    }

    // --- helpers shared by the APIs

    /** The path below the context, e.g. "/tickets/42" for /openapi/tickets/42. */
    static String subPath(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(exchange.getHttpContext().getPath().length());
    }

    static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Form or query pairs, URL-decoded; null gives an empty map. */
    static Map<String, String> decodeForm(String text) {
        Map<String, String> pairs = new HashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return pairs;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                pairs.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
        }
        return pairs;
    }

    static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return value;
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    static void sendText(HttpExchange exchange, int status, String text, Charset charset) throws IOException {
        send(exchange, status, "application/json; charset=" + charset.name(), text.getBytes(charset));
    }

    static void sendJson(HttpExchange exchange, int status, Object json) throws IOException {
        sendText(exchange, status, json.toString(), StandardCharsets.UTF_8);
    }
}
