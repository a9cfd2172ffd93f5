/*
 * Stand-in for the tracer library's trace-context holder (the tracer itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.common.tracer.core.holder;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;

/**
 * Hands out the trace context (its spans are kept per thread).
 */
public class SofaTraceContextHolder {

    private static final SofaTraceContext CONTEXT = new SofaTraceContext();

    public static SofaTraceContext getSofaTraceContext() {
        return CONTEXT;
    }
}
