/*
 * Stand-in for the RPC framework's RPC exception (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.core.exception;

/**
 * An RPC failure with its error type.
 */
public class SofaRpcException extends RuntimeException {

    private final int errorType;

    public SofaRpcException(int errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public SofaRpcException(int errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
