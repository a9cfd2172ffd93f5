package com.alipay.sofa.rpc.tracer.sofatracer;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;
import com.alipay.sofa.rpc.tracer.Tracers;

import java.net.URI;
import java.util.UUID;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;

/**
 * Traces REST calls on the tracer. A server span lives from the receive event to the send event,
 * a client span from sending the request to receiving the response; the trace id and span id go
 * from client to server in the headers {@link #HEADER_TRACE_ID} and {@link #HEADER_SPAN_ID}.
 */
public class Rest4TracerAdapter {

    public static final String  HEADER_TRACE_ID = "X-Trace-Id";

    public static final String  HEADER_SPAN_ID  = "X-Span-Id";

    private static final String ROOT_SPAN_ID    = "0";

    private static final String PROTOCOL        = "rest";

    /** The client span of the thread's last request, kept off the span stack so a call with no response leaves none. */
    private static final ThreadLocal<SofaTracerSpan> CLIENT_SPAN = new ThreadLocal<SofaTracerSpan>();

    /**
     * Starts the server span, in the trace of the caller's headers or in a new trace.
     */
    public static void serverReceived(HttpRequest request) {
        HttpHeaders headers = request.getHttpHeaders();
        String traceId = headers.getHeaderString(HEADER_TRACE_ID);
        String spanId = headers.getHeaderString(HEADER_SPAN_ID);
        if (StringUtils.isBlank(traceId)) {
            traceId = newTraceId();
            spanId = ROOT_SPAN_ID;
        } else if (StringUtils.isBlank(spanId)) {
            spanId = ROOT_SPAN_ID;
        }
        SofaTracerSpan span = new SofaTracerSpan(new SofaTracerSpanContext(traceId, spanId), RpcRuntimeContext.now());
        span.setTag("protocol", PROTOCOL);
        span.setTag("remote.ip", request.getRemoteAddress());
        span.setTag("current.thread.name", Thread.currentThread().getName());
        SofaTraceContextHolder.getSofaTraceContext().push(span);
    }

    /**
     * Records the receive time of the request (read back for "_impl_elapse") and names the
     * resource called on the server span.
     */
    public static void serverFilter(ContainerRequestContext requestContext) {
        if (RpcInternalContext.isAttachmentEnable()) {
            RpcInternalContext.getContext().setAttachment("_server_receive_time", RpcRuntimeContext.now());
        }
        SofaTracerSpan span = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        if (span != null && Tracers.isEnable()) {
            span.setTag("service", requestContext.getUriInfo().getPath());
            span.setTag("method", requestContext.getMethod());
        }
    }

    /**
     * Ends the server span with the response status and the failure, if any.
     */
    public static void serverSend(HttpResponse response, Throwable throwable) {
        SofaTracerSpan span = SofaTraceContextHolder.getSofaTraceContext().pop();
        if (span == null) {
            return;
        }
        if (response != null) {
            span.setTag("result.code", String.valueOf(response.getStatus()));
        }
        if (throwable != null) {
            span.setTag("error", throwable.getClass().getName());
        }
        finish(span);
    }

    /**
     * Starts the client span, a child of the current span if there is one, and sends its ids in
     * the request headers.
     */
    public static void beforeSend(ClientRequestContext requestContext) {
        if (!Tracers.isEnable()) {
            return;
        }
        SofaTracerSpan parent = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        SofaTracerSpanContext spanContext;
        if (parent == null) {
            spanContext = new SofaTracerSpanContext(newTraceId(), ROOT_SPAN_ID);
        } else {
            SofaTracerSpanContext parentContext = parent.getSofaTracerSpanContext();
            spanContext = new SofaTracerSpanContext(parentContext.getTraceId(), parentContext.nextChildContextId());
            spanContext.getSysBaggage().putAll(parentContext.getSysBaggage());
            spanContext.getBizBaggage().putAll(parentContext.getBizBaggage());
        }
        SofaTracerSpan span = new SofaTracerSpan(spanContext, RpcRuntimeContext.now());
        URI uri = requestContext.getUri();
        span.setTag("protocol", PROTOCOL);
        span.setTag("service", uri.getPath());
        span.setTag("method", requestContext.getMethod());
        span.setTag("remote.ip", uri.getHost() + ":" + uri.getPort());
        span.setTag("current.thread.name", Thread.currentThread().getName());
        CLIENT_SPAN.set(span);
        requestContext.getHeaders().putSingle(HEADER_TRACE_ID, spanContext.getTraceId());
        requestContext.getHeaders().putSingle(HEADER_SPAN_ID, spanContext.getSpanId());
    }

    /**
     * Ends the client span with the response status.
     */
    public static void clientReceived(ClientResponseContext responseContext) {
        if (!Tracers.isEnable()) {
            return;
        }
        SofaTracerSpan span = CLIENT_SPAN.get();
        CLIENT_SPAN.remove();
        if (span == null) {
            return;
        }
        span.setTag("result.code", String.valueOf(responseContext.getStatus()));
        finish(span);
    }

    /**
     * Takes the request and response sizes that the filters recorded, then ends the span.
     */
    private static void finish(SofaTracerSpan span) {
        RpcInternalContext context = RpcInternalContext.getContext();
        tagSize(span, "req.size", context.getAttachment("_req_size"));
        tagSize(span, "resp.size", context.getAttachment("_resp_size"));
        span.finish(RpcRuntimeContext.now());
    }

    private static void tagSize(SofaTracerSpan span, String tag, Object size) {
        if (size != null) {
            span.setTag(tag, Integer.valueOf(size.toString()));
        }
    }

    private static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
