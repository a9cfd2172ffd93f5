/*
 * Stand-in for the tracer's checked exception.
 */
package com.alipay.common.tracer;

/**
 * Thrown by the tracer when a context value can't be read.
 */
public class TracerException extends Exception {

    private static final long serialVersionUID = 1L;

    public TracerException(String message) {
        super(message);
    }
}
