/*
 * Stand-in for the RPC framework's response callback (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.core.invoke;

/**
 * Callback of an asynchronous call.
 */
public interface SofaResponseCallback<T> {
}
