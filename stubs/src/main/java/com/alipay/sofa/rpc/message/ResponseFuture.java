/*
 * Stand-in for the RPC framework's response future (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.message;

import java.util.concurrent.Future;

/**
 * The future result of an asynchronous call.
 */
public interface ResponseFuture<V> extends Future<V> {
}
