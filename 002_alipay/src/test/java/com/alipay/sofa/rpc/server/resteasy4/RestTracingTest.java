/*
 * Checks REST tracing on both sides of a call. On the server side, a receive event goes through
 * Rest4TracerSubscriber, then resteasy's mock dispatcher serves an EchoService through
 * Rest4SofaResourceFactory, then a send event follows; the test then inspects the finished span
 * and the RpcInternalContext attachments. On the client side, a Rest3SofaResteasyClient calls a
 * JDK HttpServer on a loopback port, and the server's handler records the trace headers it
 * receives. The trace context and RpcInternalContext carry over between tests, so tearDown clears
 * both along with the tracer switch property.
 */
package com.alipay.sofa.rpc.server.resteasy4;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.event.Rest4TracerSubscriber;
import com.alipay.sofa.rpc.event.rest.RestServerReceiveEvent;
import com.alipay.sofa.rpc.event.rest.RestServerSendEvent;
import com.alipay.sofa.rpc.server.util.ResteasyUtil;
import com.alipay.sofa.rpc.server.util.ResteasyVersion;
import com.alipay.sofa.rpc.transport.resteasy3.Rest3SofaResteasyClient;
import com.alipay.sofa.rpc.transport.resteasy3.Rest3SofaResteasyClientBuilder;
import com.sun.net.httpserver.HttpServer;
import org.jboss.resteasy.client.jaxrs.engines.URLConnectionEngine;
import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.Dispatcher;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.spi.metadata.ResourceBuilder;
import org.junit.After;
import org.junit.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.POST;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Path;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * REST tracing on the server (resteasy's mock dispatcher) and on the client (a JDK HTTP server),
 * with the providers registered by their providers file.
 */
public class RestTracingTest {

    /** The service that the resource factory hands out. */
    @Path("/echo")
    public static class EchoService {
        /**
         * Returns the body unchanged, so the response content shows that the dispatcher reached
         * the resource.
         */
        @POST
        public String echo(String body) {
            return body;
        }
    }

    /**
     * Held once so that each test can read and clear the current span that the subscriber and the
     * client filters set.
     */
    private final SofaTraceContext traceContext = SofaTraceContextHolder.getSofaTraceContext();

    @After
    public void tearDown() {
        // Removes the tracing switch that tracingOffLeavesNoServerSpan sets, so the next test runs
        // with tracing on again.
        System.clearProperty("sofa.rpc.tracer.enable");
        // Drops the attachments and the leftover span, so that no test sees the values of an
        // earlier one.
        RpcInternalContext.removeContext();
        traceContext.clear();
    }

    private static MockHttpRequest echoRequest() throws Exception {
        MockHttpRequest request = MockHttpRequest.post("/echo").contentType("text/plain").content("hello".getBytes());
        // The Content-Length of 5 matches the five bytes of "hello"; the trace and span ids are
        // the values the server span is expected to adopt.
        request.header("Content-Length", "5").header("X-Trace-Id", "t1").header("X-Span-Id", "0.2");
        return request;
    }

    @Test
    public void serverFiltersAndEventsTraceACall() throws Exception {
        // The mock dispatcher serves requests in memory, so no port or HTTP server is needed on
        // the server side.
        Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
        dispatcher.getRegistry().addResourceFactory(new Rest4SofaResourceFactory(new EchoService()));
        MockHttpRequest request = echoRequest();
        MockHttpResponse response = new MockHttpResponse();
        Rest4TracerSubscriber subscriber = new Rest4TracerSubscriber();

        // The receive event opens the server span before dispatch, so the span is captured while
        // it is still current.
        subscriber.onEvent(new RestServerReceiveEvent(request));
        SofaTracerSpan span = traceContext.getCurrentSpan();
        dispatcher.invoke(request, response);
        // The send event closes the span and fills in the response-side attachments that are
        // checked below.
        subscriber.onEvent(new RestServerSendEvent(request, response, null));

        assertEquals("hello", response.getContentAsString());
        RpcInternalContext context = RpcInternalContext.getContext();
        assertEquals(5, context.getAttachment("_req_size"));
        // The test expects -1 for the response size recorded from the mock response.
        assertEquals(-1, context.getAttachment("_resp_size"));
        assertTrue((Long) context.getAttachment("_impl_elapse") >= 0);
        // The receive time is used only while the call is running and must not be left in the
        // context afterwards.
        assertNull(context.getAttachment("_server_receive_time"));

        // After the send event no span stays current, even though the captured span is still
        // readable.
        assertNull(traceContext.getCurrentSpan());
        assertEquals("t1", span.getSofaTracerSpanContext().getTraceId());
        assertEquals("0.2", span.getSofaTracerSpanContext().getSpanId());
        assertEquals("/echo", span.getTagsWithStr().get("service"));
        assertEquals("POST", span.getTagsWithStr().get("method"));
        assertEquals("200", span.getTagsWithStr().get("result.code"));
        assertEquals(5, span.getTagsWithNumber().get("req.size"));
        assertTrue(span.getEndTime() >= span.getStartTime());
    }

    @Test
    public void tracingOffLeavesNoServerSpan() throws Exception {
        // With the switch set to false, the receive event must push no span.
        System.setProperty("sofa.rpc.tracer.enable", "false");
        new Rest4TracerSubscriber().onEvent(new RestServerReceiveEvent(echoRequest()));
        assertNull(traceContext.getCurrentSpan());
    }

    @Test
    public void clientFiltersTraceACallToAnHttpServer() throws Exception {
        final Map<String, String> seen = new ConcurrentHashMap<String, String>();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so it stores the headers it received in a
        // concurrent map.
        server.createContext("/hello", exchange -> {
            seen.put("trace", exchange.getRequestHeaders().getFirst("X-Trace-Id"));
            seen.put("span", exchange.getRequestHeaders().getFirst("X-Span-Id"));
            byte[] body = "ok".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // Two bytes are sent back, which the client records as _resp_size 2.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // the JDK engine sends the request's own Content-Length in place of the one given
        Client client = new Rest3SofaResteasyClientBuilder().httpEngine(new URLConnectionEngine()).build();
        try {
            assertTrue(client instanceof Rest3SofaResteasyClient);
            // The parent span with trace t2 and span id "0" is made current, so the client filter
            // opens its spans as children 0.1, 0.2 and so on.
            SofaTracerSpan parent = new SofaTracerSpan(new SofaTracerSpanContext("t2", "0"), 1L);
            traceContext.push(parent);
            String answer = client.target("http://127.0.0.1:" + server.getAddress().getPort() + "/hello").request()
                .header("Content-Length", "5").post(Entity.text("hello"), String.class);

            assertEquals("ok", answer);
            assertEquals("t2", seen.get("trace"));
            assertEquals("0.1", seen.get("span"));
            // Once the call returns, the child span is popped and the parent is current again.
            assertSame(parent, traceContext.getCurrentSpan());
            RpcInternalContext context = RpcInternalContext.getContext();
            // The request size is the caller's Content-Length header, kept as the string "5",
            // unlike the integer that the server side records.
            assertEquals("5", context.getAttachment("_req_size"));
            assertEquals(2, context.getAttachment("_resp_size"));

            // each child of the parent gets the next number; a call with no response leaves no span behind
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hello";
            assertEquals("ok", client.target(url).request().get(String.class));
            assertEquals("0.2", seen.get("span"));
            // A socket is bound and then closed at once, which leaves a port with nothing
            // listening, so the next call fails with ProcessingException.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            closed.close();
            try {
                client.target("http://127.0.0.1:" + closed.getLocalPort() + "/hello").request().get(String.class);
                fail();
            } catch (ProcessingException expected) {
                // The failed call must still leave the parent as the current span.
                assertSame(parent, traceContext.getCurrentSpan());
            }
            assertEquals("ok", client.target(url).request().get(String.class));
            // The id is "0.4" and not "0.3", because the failed call used up child number 3.
            assertEquals("0.4", seen.get("span"));
        } finally {
            client.close();
            server.stop(0);
        }
    }

    @Test
    public void invokerHandsOutItsFactoryAndResteasyIsVersion4() {
        ResteasyProviderFactory providerFactory = ResteasyProviderFactory.newInstance();
        Rest4SofaResourceFactory factory = new Rest4SofaResourceFactory(new EchoService());
        // The invoker is built from EchoService's only resource method, so getResource can be
        // checked against this exact factory instance.
        ResourceMethodInvoker invoker = new Rest4SofaResourceMethodInvoker(new ResourceBuilder()
            .getRootResourceFromAnnotations(EchoService.class).getResourceMethods()[0], providerFactory.getInjectorFactory(),
            factory, providerFactory);
        assertSame(factory, ((Rest4SofaResourceMethodInvoker) invoker).getResource());
        // The version is detected from the resteasy found on the classpath, which here must be
        // version 4.
        assertEquals(ResteasyVersion.RESTEASY_4, ResteasyUtil.checkResteasyVersion());
    }
}
