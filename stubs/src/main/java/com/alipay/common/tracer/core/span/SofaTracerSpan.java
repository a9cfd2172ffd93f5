/*
 * Stand-in for the tracer library's span (the tracer itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.common.tracer.core.span;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A span: string and number tags, its context (with the baggage), start and end time.
 */
public class SofaTracerSpan {

    private final SofaTracerSpanContext sofaTracerSpanContext;

    private final Map<String, String>   tagsWithStr    = new ConcurrentHashMap<String, String>();

    private final Map<String, Number>   tagsWithNumber = new ConcurrentHashMap<String, Number>();

    private final long                  startTime;

    private long                        endTime;

    public SofaTracerSpan(SofaTracerSpanContext sofaTracerSpanContext, long startTime) {
        this.sofaTracerSpanContext = sofaTracerSpanContext;
        this.startTime = startTime;
    }

    /** Sets a string tag; a null value is not kept. */
    public SofaTracerSpan setTag(String key, String value) {
        if (key != null && value != null) {
            tagsWithStr.put(key, value);
        }
        return this;
    }

    public SofaTracerSpan setTag(String key, Number value) {
        if (key != null && value != null) {
            tagsWithNumber.put(key, value);
        }
        return this;
    }

    public Map<String, String> getTagsWithStr() {
        return tagsWithStr;
    }

    public Map<String, Number> getTagsWithNumber() {
        return tagsWithNumber;
    }

    /** A business baggage item of this span's context. */
    public String getBaggageItem(String key) {
        return sofaTracerSpanContext.getBizBaggage().get(key);
    }

    public SofaTracerSpan setBaggageItem(String key, String value) {
        if (key != null && value != null) {
            sofaTracerSpanContext.getBizBaggage().put(key, value);
        }
        return this;
    }

    public SofaTracerSpanContext getSofaTracerSpanContext() {
        return sofaTracerSpanContext;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void finish(long endTime) {
        this.endTime = endTime;
    }
}
