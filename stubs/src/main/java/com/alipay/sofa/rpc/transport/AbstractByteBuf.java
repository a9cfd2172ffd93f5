/*
 * Stand-in for the RPC framework's byte buffer (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.transport;

/**
 * Serialized bytes.
 */
public abstract class AbstractByteBuf {

    public abstract byte[] array();
}
