/*
 * Stand-in for the registry meta server: answers GET /api/servers/query with the nodes it was given.
 */
package stubs.servers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in registry meta server on 127.0.0.1. {@code GET /api/servers/query?env&zone&dataCenter&appName&instanceId}
 * answers the ';'-separated nodes given for that zone and data centre (empty when none were given).
 */
public class RegistryMetaServer {

    private final Map<String, String> nodes = new ConcurrentHashMap<String, String>();

    private final HttpServer          server;

    /** Binds 127.0.0.1 on the port (0 for any) and starts serving. */
    public RegistryMetaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/servers/query", this::query);
        server.start();
    }

    /** Sets the nodes ("host:port" each) answered for the zone and data centre. */
    public void setNodes(String zone, String dataCenter, List<String> serverNodes) {
        nodes.put(zone + "/" + dataCenter, String.join(";", serverNodes));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String answer = nodes.get(params.get("zone") + "/" + params.get("dataCenter"));
        byte[] body = (answer == null ? "" : answer).getBytes("UTF-8");
        int status = "GET".equals(exchange.getRequestMethod()) ? 200 : 405;
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
