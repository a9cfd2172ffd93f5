/*
 * Stand-in for the tracer library's span context (the tracer itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.common.tracer.core.context.span;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Trace id, span id and the system and business baggage of a span.
 */
public class SofaTracerSpanContext {

    private final String              traceId;

    private final String              spanId;

    private final Map<String, String> sysBaggage = new ConcurrentHashMap<String, String>();

    private final Map<String, String> bizBaggage = new ConcurrentHashMap<String, String>();

    private final AtomicInteger       children   = new AtomicInteger();

    public SofaTracerSpanContext(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getSpanId() {
        return spanId;
    }

    /** The span id of this span's next child: this span id, a dot and the child's number (1, 2, ...). */
    public String nextChildContextId() {
        return spanId + "." + children.incrementAndGet();
    }

    public Map<String, String> getSysBaggage() {
        return sysBaggage;
    }

    public Map<String, String> getBizBaggage() {
        return bizBaggage;
    }

    /** System baggage as "k=v&amp;k=v". */
    public String getSysSerializedBaggage() {
        return serialize(sysBaggage);
    }

    /** Business baggage as "k=v&amp;k=v". */
    public String getBizSerializedBaggage() {
        return serialize(bizBaggage);
    }

    private static String serialize(Map<String, String> baggage) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : baggage.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
