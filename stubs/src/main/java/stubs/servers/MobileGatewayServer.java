/*
 * Stand-in for the mobile gateway server: an HTTP server on 127.0.0.1 that decodes V1 (gzipped form
 * POST), V2 (JSON or protobuf body with operation-type/ts/sign headers) and GET calls, checks their
 * signatures with its app secret, hands the arguments to the handler registered for the operation type
 * and encodes the result as each version expects. It plays the sign-in service plainly: it hands out an
 * RSA public key, checks logins against the accounts it was given and sets a session cookie. It also
 * answers encrypted "mgss" calls made with that public key.
 */
package stubs.servers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.bootstrap.HttpServer;
import org.apache.http.impl.bootstrap.ServerBootstrap;
import org.apache.http.util.EntityUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.kmi.common.service.crypto.AsymmtricCryptoUtil;
import com.alipay.mobilegw.mobileservice.invoke.codec.ProtobufDataCodec;
import com.google.protobuf.MessageLite;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

/**
 * Mobile gateway stand-in serving {@link #PATH} on 127.0.0.1.
 */
public class MobileGatewayServer implements Closeable {

    public static final String PATH = "/mgw.htm";

    /** Result statuses: success, bad signature, login needed, unknown operation, handler failure. */
    public static final int OK = 1000;
    public static final int SIGN_ERROR = 1001;
    public static final int LOGIN_REQUIRED = 2000;
    public static final int UNKNOWN_OPERATION = 3000;
    public static final int HANDLER_ERROR = 4000;

    private static final String SESSION_COOKIE = "MGW_SESSION";

    /** Works out an operation's result from its arguments. */
    public interface Handler {
        Object handle(List<Object> args) throws Exception;
    }

    /** Thrown by a handler to answer a status other than 1000. */
    public static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String tips;

        public Failure(int status, String memo, String tips) {
            super(memo);
            this.status = status;
            this.tips = tips;
        }
    }

    private static class Operation {
        Handler handler;
        boolean needLogin;
        Class<?> protobufArgType;
    }

    /** One decoded call and its answer. */
    private static class Call {
        boolean v2;
        boolean protobuf;
        String operationType;
        List<Object> args;
        String cookie;
        int status = OK;
        String memo;
        String tips;
        Object result;
        String setCookie;

        void fail(int status, String memo) {
            this.status = status;
            this.memo = memo;
            this.tips = memo;
        }
    }

    private final String appSecret;
    private final KeyPair keyPair;
    private final Map<String, Operation> operations = new ConcurrentHashMap<String, Operation>();
    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final Set<String> sessions = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final HttpServer server;

    /**
     * Starts the gateway on 127.0.0.1:port (0 for any free port); signatures are checked with appSecret.
     */
    public MobileGatewayServer(int port, String appSecret) throws IOException {
        this.appSecret = appSecret;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.keyPair = generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        server = ServerBootstrap.bootstrap()
                .setLocalAddress(InetAddress.getLoopbackAddress())
                .setListenerPort(port)
                .registerHandler("*", (request, response, context) -> serve(request, response))
                .create();
        server.start();
    }

    /** Registers a handler for an operation that needs no login. */
    public MobileGatewayServer register(String operationType, Handler handler) {
        return register(operationType, false, null, handler);
    }

    /**
     * Registers a handler; needLogin makes the operation answer 2000 until a login's session cookie
     * comes back; protobufArgType is the type a protobuf body decodes into (null for none).
     */
    public MobileGatewayServer register(String operationType, boolean needLogin, Class<?> protobufArgType,
                                        Handler handler) {
        Operation operation = new Operation();
        operation.handler = handler;
        operation.needLogin = needLogin;
        operation.protobufArgType = protobufArgType;
        operations.put(operationType, operation);
        return this;
    }

    /** Adds an account that the login operations accept. */
    public MobileGatewayServer addAccount(String loginId, String password, String userId) {
        accounts.put(loginId, new String[] {password, userId});
        return this;
    }

    /** The Base64 X.509 form of the gateway's RSA public key. */
    public String getPublicKey() {
        return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + PATH;
    }

    @Override
    public void close() {
        server.shutdown(1, TimeUnit.SECONDS);
    }

    private void serve(HttpRequest request, HttpResponse response) throws IOException {
        URI uri = URI.create(request.getRequestLine().getUri());
        if (!PATH.equals(uri.getPath())) {
            response.setStatusCode(404);
            return;
        }
        byte[] body = new byte[0];
        if (request instanceof HttpEntityEnclosingRequest) {
            body = EntityUtils.toByteArray(((HttpEntityEnclosingRequest) request).getEntity());
        }
        String encoding = header(request, "Content-Encoding");
        SecretKeySpec secKey = null;
        if ("mgss".equalsIgnoreCase(encoding)) {
            try {
                secKey = unwrapKey(body);
                body = unGZip(aes(Cipher.DECRYPT_MODE, secKey, frameData(body)));
            } catch (GeneralSecurityException | RuntimeException e) {
                // a key or body this gateway cannot decrypt is refused
                response.setStatusCode(400);
                return;
            }
        } else if ("gzip".equalsIgnoreCase(encoding)) {
            body = unGZip(body);
        }

        Call call = new Call();
        call.cookie = header(request, "Cookie");
        String operationType = header(request, "operation-type");
        if (operationType != null) {
            decodeV2(request, operationType, body, call);
        } else {
            String query = body.length > 0 ? new String(body, StandardCharsets.UTF_8) : uri.getRawQuery();
            decodeV1(URLEncodedUtils.parse(query, StandardCharsets.UTF_8), call);
        }
        if (call.status == OK) {
            invoke(call);
        }

        byte[] out;
        if (call.v2) {
            response.addHeader("Result-Status", String.valueOf(call.status));
            if (call.memo != null) {
                response.addHeader("Memo", URLEncoder.encode(call.memo, "UTF-8"));
            }
            if (call.tips != null) {
                response.addHeader("Tips", URLEncoder.encode(call.tips, "UTF-8"));
            }
            out = call.status == OK ? encodeV2Result(call) : new byte[0];
        } else {
            JSONObject answer = new JSONObject(true);
            answer.put("resultStatus", call.status);
            answer.put("memo", call.memo);
            answer.put("tips", call.tips);
            answer.put("result", call.result == null ? null : JSON.toJSONString(call.result));
            out = JSON.toJSONBytes(answer);
        }
        if (call.setCookie != null) {
            response.addHeader("Set-Cookie", SESSION_COOKIE + "=" + call.setCookie + "; Path=/");
        }
        if (secKey != null) {
            try {
                out = aes(Cipher.ENCRYPT_MODE, secKey, gZip(out));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        response.setEntity(new ByteArrayEntity(out));
    }

    /**
     * mgss frame: [type][3-byte length][wrapped key][1][3-byte length][data]; type 1 is RSA, whose
     * OAEP-wrapped AES key this gateway's private key opens.
     */
    private SecretKeySpec unwrapKey(byte[] frame) throws GeneralSecurityException {
        if (frame[0] != 1) {
            throw new GeneralSecurityException("unsupported mgss type " + frame[0]);
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return new SecretKeySpec(rsa.doFinal(Arrays.copyOfRange(frame, 4, 4 + medium(frame, 1))), "AES");
    }

    private static byte[] frameData(byte[] frame) {
        int at = 4 + medium(frame, 1) + 1;
        return Arrays.copyOfRange(frame, at + 3, at + 3 + medium(frame, at));
    }

    private static int medium(byte[] data, int at) {
        return (data[at] & 0xff) << 16 | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff);
    }

    /** AES-128-CBC; the cipher text starts with its 16-byte IV, which encryption draws at random. */
    private static byte[] aes(int mode, SecretKeySpec key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        if (mode == Cipher.DECRYPT_MODE) {
            cipher.init(mode, key, new IvParameterSpec(data, 0, 16));
            return cipher.doFinal(data, 16, data.length - 16);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        cipher.init(mode, key, new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return out;
    }

    /** V1 and GET: operationType and requestData (a JSON array) as form fields, md5 sign over sorted fields. */
    private void decodeV1(List<NameValuePair> pairs, Call call) {
        Map<String, String> fields = new TreeMap<String, String>();
        for (NameValuePair pair : pairs) {
            fields.put(pair.getName(), pair.getValue());
        }
        call.operationType = fields.get("operationType");
        call.args = JSON.parseArray(fields.get("requestData"));
        String sign = fields.remove("sign");
        if (sign != null) {
            StringBuilder content = new StringBuilder(appSecret);
            for (Map.Entry<String, String> field : fields.entrySet()) {
                content.append('&').append(field.getKey()).append('=').append(field.getValue());
            }
            checkSign(sign, content.toString(), call);
        }
    }

    /** V2: the body holds the arguments (JSON array or one protobuf message), the headers the sign. */
    private void decodeV2(HttpRequest request, String operationType, byte[] body, Call call) {
        call.v2 = true;
        call.operationType = operationType;
        call.protobuf = "application/protobuf".equalsIgnoreCase(header(request, "content-type"));
        String sign = header(request, "sign");
        if (sign != null) {
            String content = appSecret + "&Operation-Type=" + operationType + "&Request-Data="
                    + Base64.getEncoder().encodeToString(body) + "&Ts=" + header(request, "ts");
            checkSign(sign, content, call);
        }
        Operation operation = operations.get(operationType);
        if (!call.protobuf) {
            call.args = JSON.parseArray(new String(body, StandardCharsets.UTF_8));
        } else if (operation != null && operation.protobufArgType != null) {
            try {
                Object arg = new ProtobufDataCodec().deserialize(body, new java.lang.reflect.Type[] {operation.protobufArgType});
                call.args = Collections.singletonList(arg);
            } catch (Exception e) {
                call.fail(HANDLER_ERROR, "bad protobuf body: " + e);
            }
        } else {
            call.args = Collections.<Object>singletonList(body);
        }
    }

    private void checkSign(String sign, String content, Call call) {
        if (!DigestUtils.md5Hex(content.getBytes(StandardCharsets.UTF_8)).equals(sign)) {
            call.fail(SIGN_ERROR, "sign check failed");
        }
    }

    private void invoke(Call call) {
        String op = call.operationType;
        try {
            if ("alipay.client.getRSAKey".equals(op)) {
                call.result = Collections.singletonMap("rsaPK", getPublicKey());
            } else if ("alipay.user.login".equals(op)) {
                login(call, "loginPassword");
            } else if ("ali.user.gw.unifyLogin".equals(op)) {
                login(call, "loginPwd");
            } else {
                Operation operation = operations.get(op);
                if (operation == null) {
                    call.fail(UNKNOWN_OPERATION, "unknown operation type: " + op);
                } else if (operation.needLogin && !sessions.contains(sessionOf(call.cookie))) {
                    call.fail(LOGIN_REQUIRED, "login required");
                } else {
                    call.result = operation.handler.handle(call.args == null ? new ArrayList<Object>() : call.args);
                }
            }
        } catch (Failure failure) {
            call.status = failure.status;
            call.memo = failure.getMessage();
            call.tips = failure.tips;
        } catch (Exception e) {
            call.fail(HANDLER_ERROR, String.valueOf(e));
        }
    }

    /** Decrypts the RSA-encrypted password and checks it; a match opens a session. */
    private void login(Call call, String passwordField) throws GeneralSecurityException {
        JSONObject req = (JSONObject) call.args.get(0);
        String[] account = accounts.get(String.valueOf(req.getString("loginId")));
        byte[] password = AsymmtricCryptoUtil.asymmtricCrypto(Base64.getDecoder().decode(req.getString(passwordField)),
                keyPair.getPrivate().getEncoded(), "RSA", Cipher.DECRYPT_MODE);
        Map<String, Object> result = new HashMap<String, Object>();
        if (account != null && account[0].equals(new String(password))) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            call.setCookie = session;
            result.put("userId", account[1]);
        } else {
            result.put("memo", "wrong login id or password");
        }
        call.result = result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static byte[] encodeV2Result(Call call) {
        if (!call.protobuf) {
            return JSON.toJSONBytes(call.result);
        }
        if (call.result == null) {
            return new byte[0];
        }
        if (call.result instanceof MessageLite) {
            return ((MessageLite) call.result).toByteArray();
        }
        Schema schema = RuntimeSchema.getSchema(call.result.getClass());
        return ProtobufIOUtil.toByteArray(call.result, schema, LinkedBuffer.allocate());
    }

    private static String sessionOf(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && SESSION_COOKIE.equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return "";
    }

    private static String header(HttpRequest request, String name) {
        Header header = request.getFirstHeader(name);
        return header == null ? null : header.getValue();
    }

    private static byte[] gZip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    private static byte[] unGZip(byte[] data) throws IOException {
        return IOUtils.toByteArray(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
}
