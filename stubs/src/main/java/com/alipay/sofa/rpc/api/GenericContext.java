/*
 * Stand-in for the RPC framework's generic-call context (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.api;

/**
 * Extra context a generic call may pass as an argument.
 */
public class GenericContext {

    public static final GenericContext EMPTY_GENERIC_CONTEXT = new GenericContext();
}
