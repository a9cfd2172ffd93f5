/*
 * Stand-in for the RPC framework's server (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.server;

/**
 * A server that providers are exported on.
 */
public interface Server {
}
