/*
 * Stand-in for the RPC framework's REST client trace filter (the framework itself can't be had); only its name is used, as a logger name.
 */
package com.alipay.sofa.rpc.transport.rest;

/**
 * The framework's REST client trace filter; callers log under its name.
 */
public class TraceClientRequestFilter {
}
