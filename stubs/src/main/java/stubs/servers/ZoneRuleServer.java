/*
 * Stand-in for the zone-management rule server: a small HTTP server on 127.0.0.1 that serves the
 * zone rules and decision rules it was given.
 *   GET /rest/queryConfig.json?key=zoneInfo&zone=Z  -> the zone rule JSON given for zone Z
 *   GET /rest/decisionRule?version=V                -> Base64 of the gzipped decision rule V
 *                                                      (the latest one when V is blank)
 *   GET /rest/originDecisionRule?version=V          -> the plain decision rule V (the same way)
 * Anything else, or a rule it does not hold, answers 404.
 */
package stubs.servers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Zone rule server on 127.0.0.1.
 */
public class ZoneRuleServer {

    private final Map<String, String> zoneInfos     = new ConcurrentHashMap<String, String>();
    private final Map<String, String> decisionRules = new ConcurrentHashMap<String, String>();
    private volatile String           latestDecisionVersion;
    private final HttpServer          server;

    /** Binds 127.0.0.1 on the given port (0 for any) and starts serving. */
    public ZoneRuleServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/", this::handle);
        server.start();
    }

    /** Serves this zone rule to callers of the given zone. */
    public ZoneRuleServer putZoneInfo(String zone, String zoneInfo) {
        zoneInfos.put(zone.toUpperCase(), zoneInfo);
        return this;
    }

    /** Serves this decision rule (plain JSON) under its version; it becomes the latest. */
    public ZoneRuleServer putDecisionRule(String version, String decisionRule) {
        decisionRules.put(version, decisionRule);
        latestDecisionVersion = version;
        return this;
    }

    /** The base URL, e.g. http://127.0.0.1:12345 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String body = null;
            if ("/rest/queryConfig.json".equals(path) && "zoneInfo".equals(query.get("key"))) {
                String zone = query.get("zone");
                body = zone == null ? null : zoneInfos.get(zone.toUpperCase());
            } else if ("/rest/decisionRule".equals(path) || "/rest/originDecisionRule".equals(path)) {
                String version = query.get("version");
                String rule = decisionRules.get(version == null || version.isEmpty() ? String
                    .valueOf(latestDecisionVersion) : version);
                body = rule == null || path.startsWith("/rest/origin") ? rule : gzipBase64(rule);
            }
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return query;
    }

    private static String gzipBase64(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
