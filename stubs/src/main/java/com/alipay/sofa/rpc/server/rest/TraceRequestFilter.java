/*
 * Stand-in for the RPC framework's REST server trace filter (the framework itself can't be had); only its name is used, as a logger name.
 */
package com.alipay.sofa.rpc.server.rest;

/**
 * The framework's REST server trace filter; callers log under its name.
 */
public class TraceRequestFilter {
}
