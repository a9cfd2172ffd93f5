/*
 * Stand-in for the identity sidecar ("Mist") that 002's auth code calls over HTTP: issues and verifies JWT-SVIDs.
 */
package stubs.servers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in identity sidecar of one app on 127.0.0.1. {@code GET /v1/identity/issue/jwt-svid} answers
 * {@code {"jwtSvid":token,"exp":epochSeconds}}: a JWT for the app, valid for the given seconds and
 * signed (HS256) with a key made at start. {@code POST /v1/identity/verify/jwt-svid} with
 * {@code {"jwtSvid":token}} answers {@code {"jwtSvid":{"claims":{"sub":app,"exp":..}},"identity":{"appname":app}}}
 * for a token it issued that has not expired, else 401.
 */
public class MistServer {

    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    /**
     * The key lives only in this instance, so a token verifies only here, and only until restart.
     * A JWT-SVID is signed with an asymmetric key that others check against a public trust bundle,
     * not with a shared HMAC secret.
     */
    private final byte[]                key     = new byte[32];

    private final String                appName;

    private final long                  ttlSeconds;

    private final HttpServer            server;

    /** Binds 127.0.0.1 on the port (0 for any) and serves the app's identity. */
    public MistServer(int port, String appName, long ttlSeconds) throws IOException {
        new SecureRandom().nextBytes(key);
        this.appName = appName;
        this.ttlSeconds = ttlSeconds;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/identity/issue/jwt-svid", this::issue);
        server.createContext("/v1/identity/verify/jwt-svid", this::verify);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void issue(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, new JSONObject());
            return;
        }
        long exp = System.currentTimeMillis() / 1000 + ttlSeconds;
        JSONObject claims = new JSONObject();
        // The sub is the bare app name, whereas a JWT-SVID's sub is a SPIFFE ID.
        claims.put("sub", appName);
        claims.put("exp", exp);
        claims.put("jti", UUID.randomUUID().toString());
        // Signed with HS256 and with no aud claim. A JWT-SVID must carry an audience and use an
        // RS, ES or PS algorithm.
        String unsigned = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(claims.toJSONString());
        JSONObject body = new JSONObject();
        body.put("jwtSvid", unsigned + "." + ENCODER.encodeToString(sign(unsigned)));
        body.put("exp", exp);
        answer(exchange, 200, body);
    }

    private void verify(HttpExchange exchange) throws IOException {
        JSONObject claims = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody()) {
                JSONObject request = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                claims = request == null ? null : verifiedClaims(request.getString("jwtSvid"));
            } catch (RuntimeException e) {
                claims = null;
            }
        }
        if (claims == null) {
            JSONObject error = new JSONObject();
            error.put("error", "token not issued here or expired");
            answer(exchange, 401, error);
            return;
        }
        JSONObject jwtSvid = new JSONObject();
        jwtSvid.put("claims", claims);
        JSONObject identity = new JSONObject();
        identity.put("appname", claims.getString("sub"));
        JSONObject body = new JSONObject();
        body.put("jwtSvid", jwtSvid);
        body.put("identity", identity);
        answer(exchange, 200, body);
    }

    /** The claims of a token signed with this sidecar's key and not expired, else null. */
    private JSONObject verifiedClaims(String token) {
        // No audience is checked here, unlike JWT-SVID validation.
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] signature = sign(parts[0] + "." + parts[1]);
        if (!MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(parts[2]))) {
            return null;
        }
        JSONObject claims = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]),
            StandardCharsets.UTF_8));
        return claims.getLongValue("exp") < System.currentTimeMillis() / 1000 ? null : claims;
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String json) {
        return ENCODER.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
