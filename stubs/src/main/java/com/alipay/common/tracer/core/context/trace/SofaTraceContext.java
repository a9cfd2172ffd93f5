/*
 * Stand-in for the tracer library's trace context (the tracer itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.common.tracer.core.context.trace;

import com.alipay.common.tracer.core.span.SofaTracerSpan;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A stack of open spans per thread; the top one is the current span.
 */
public class SofaTraceContext {

    private final ThreadLocal<Deque<SofaTracerSpan>> spans = new ThreadLocal<Deque<SofaTracerSpan>>() {
        @Override
        protected Deque<SofaTracerSpan> initialValue() {
            return new ArrayDeque<SofaTracerSpan>();
        }
    };

    public void push(SofaTracerSpan span) {
        if (span != null) {
            spans.get().push(span);
        }
    }

    /** The current span, or null when none is open. */
    public SofaTracerSpan getCurrentSpan() {
        return spans.get().peek();
    }

    /** Removes and returns the current span, or null. */
    public SofaTracerSpan pop() {
        return spans.get().poll();
    }

    public void clear() {
        spans.get().clear();
    }
}
