/*
 * Stand-in for the tracer library's span encoder (the tracer itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.common.tracer.core.appender.encoder;

import java.io.IOException;

/**
 * Turns a span into a log line.
 */
public interface SpanEncoder<T> {

    String encode(T span) throws IOException;
}
