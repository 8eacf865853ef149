/*
 * Stand-in for the crash-report server behind NetworkClient's base address
 * (https://crash-reports.example/wits/crash/), which can't be had here: an HTTP server on the
 * loopback address that answers posterror.php and getAppSetting.php under /wits/crash/. It keeps
 * each crash report that reaches it, readable back by appId, and answers both pages with the
 * settings line it holds for the posted appId (an empty reply when it holds none); any other page
 * is 404. Bodies are read as form-encoded "&key=value" fields, decoded as UTF-8.
 *
 * routeHttpsHere() points the https base address at this server: the JVM gets one URL stream
 * handler for https that opens http://127.0.0.1:<port> with the same path, reading the port from a
 * system property each time, since the factory may be set once per JVM and Robolectric can load this
 * class in more than one class loader.
 */
package crashserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReportServer {

    private static final String BASE_PATH = "/wits/crash/";
    private static final String PORT_PROPERTY = "crashserver.port";

    private final HttpServer server;
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> reports = new ConcurrentHashMap<>();

    /** Starts the server on a free loopback port. */
    public CrashReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE_PATH, this::handle);
        server.start();
    }

    public void putSetting(String appId, String line) {
        settings.put(appId, line);
    }

    /** The crash reports kept for appId, oldest first, each with its fields in the order posted. */
    public List<Map<String, String>> reports(String appId) {
        return new ArrayList<>(reports.getOrDefault(appId, List.of()));
    }

    public void routeHttpsHere() {
        System.setProperty(PORT_PROPERTY, String.valueOf(server.getAddress().getPort()));
        synchronized (System.class) {
            if (System.getProperty(PORT_PROPERTY + ".routed") != null) return;
            System.setProperty(PORT_PROPERTY + ".routed", "true");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    int port = Integer.getInteger(PORT_PROPERTY);
                    return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                }
            });
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
        Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        String appId = fields.getOrDefault("appId", "");
        int status = 200;
        if (page.equals("posterror.php")) {
            reports.computeIfAbsent(appId, id -> new CopyOnWriteArrayList<>()).add(fields);
        } else if (!page.equals("getAppSetting.php")) {
            status = 404;
        }
        byte[] reply = (status == 200 ? settings.getOrDefault(appId, "") : "Not Found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            if (equals > 0) fields.put(field.substring(0, equals), URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
