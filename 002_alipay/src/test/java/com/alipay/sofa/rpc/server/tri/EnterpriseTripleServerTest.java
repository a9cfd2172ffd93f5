/*
 * Runs the "tri" TripleServer extension behind an in-process gRPC server and calls a unary string
 * method on it through an in-process channel. The exported service reads the SofaRequest that
 * TripleServerInterceptor stores under SOFA_REQUEST_KEY and answers with the method name and the
 * request props, sorted by key. The client sends two gateway headers, and the test asserts the
 * exact answer text. Both ends use a direct executor, so the calls run on the calling thread.
 */
package com.alipay.sofa.rpc.server.tri;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.interceptor.TripleServerInterceptor;
import com.alipay.sofa.rpc.server.Server;
import com.alipay.sofa.rpc.server.triple.TripleServer;
import io.grpc.CallOptions;
import io.grpc.ClientCall;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * The "tri" server on an in-process gRPC server: its interceptor puts the gateway headers into
 * the request that the service sees.
 */
public class EnterpriseTripleServerTest {

    /**
     * A plain UTF-8 string marshaller, used for both request and response.
     */
    private static final MethodDescriptor.Marshaller<String> TEXT = new MethodDescriptor.Marshaller<String>() {
        @Override
        public InputStream stream(String value) {
            return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String parse(InputStream stream) {
            // Reads a single chunk of at most 1024 bytes, which is enough for the short messages
            // here; a read of -1 at end of stream becomes an empty string through Math.max.
            try {
                byte[] buf = new byte[1024];
                int n = stream.read(buf);
                return new String(buf, 0, Math.max(n, 0), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    /**
     * A unary method whose last name part, "props", is the method name the answer expected below
     * begins with.
     */
    private static final MethodDescriptor<String, String> PROPS = MethodDescriptor.<String, String> newBuilder()
        .setType(MethodDescriptor.MethodType.UNARY).setFullMethodName("example.Echo/props")
        .setRequestMarshaller(TEXT).setResponseMarshaller(TEXT).build();

    /** A service that answers with the request props that the server gave it. */
    private static ServerServiceDefinition propsService() {
        return ServerServiceDefinition.builder("example.Echo").addMethod(PROPS,
            (call, headers) -> {
                // Asks for the one request message; without this request, onMessage would never be
                // called.
                call.request(1);
                return new ServerCall.Listener<String>() {
                    @Override
                    public void onMessage(String message) {
                        // The interceptor's request is read inside the handler, since it is only
                        // set while the call is being served.
                        SofaRequest request = TripleServerInterceptor.SOFA_REQUEST_KEY.get();
                        call.sendHeaders(new Metadata());
                        // A TreeMap sorts the props by key, so the answer text is the same on
                        // every run.
                        call.sendMessage(request.getMethodName() + " " + new TreeMap<String, Object>(request.getRequestProps()));
                        call.close(Status.OK, new Metadata());
                    }
                };
            }).build();
    }

    @Test
    public void gatewayHeadersReachTheRequestAndMissingOnesAreLeftOut() throws Exception {
        // The server is looked up by its extension name, and export wraps the plain service
        // definition so that the interceptor runs first.
        TripleServer tripleServer = (TripleServer) ExtensionLoader.getExtension(Server.class, "tri");
        io.grpc.Server server = InProcessServerBuilder.forName("tri-test").directExecutor()
            .addService(tripleServer.export(propsService())).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName("tri-test").directExecutor().build();
        try {
            Metadata headers = new Metadata();
            // x-id-token is expected to appear in the props as auth_identity_token, while ts keeps
            // its name.
            headers.put(Metadata.Key.of("x-id-token", Metadata.ASCII_STRING_MARSHALLER), "jwt-1");
            headers.put(Metadata.Key.of("ts", Metadata.ASCII_STRING_MARSHALLER), "1700000000000");
            final CompletableFuture<String> answer = new CompletableFuture<String>();
            ClientCall<String, String> call = channel.newCall(PROPS, CallOptions.DEFAULT);
            call.start(new ClientCall.Listener<String>() {
                @Override
                public void onMessage(String message) {
                    // The first message completes the future; if the call closes without one,
                    // onClose completes it with the status text instead.
                    answer.complete(message);
                }

                @Override
                public void onClose(Status status, Metadata trailers) {
                    answer.complete(status.toString());
                }
            }, headers);
            // Asks for the single response before sending, then half-closes to end the unary
            // request.
            call.request(1);
            call.sendMessage("hi");
            call.halfClose();

            // The map holds only the two headers sent, so gateway headers that were not sent are
            // left out; the timeout keeps a lost answer from hanging the test.
            assertEquals("props {auth_identity_token=jwt-1, ts=1700000000000}", answer.get(5, TimeUnit.SECONDS));
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }
    }
}
