/*
 * Stand-in for the tracer library's log-line builder (the tracer itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.common.tracer.core.appender.builder;

/**
 * Builds one log line: values separated by ',', the last one ended by a line break.
 */
public class XStringBuilder {

    private final StringBuilder sb = new StringBuilder();

    public XStringBuilder reset() {
        sb.setLength(0);
        return this;
    }

    public XStringBuilder append(String value) {
        sb.append(value == null ? "" : value).append(',');
        return this;
    }

    public XStringBuilder appendEnd(String value) {
        sb.append(value == null ? "" : value).append('\n');
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
