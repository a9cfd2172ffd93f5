/*
 * Stand-in for the RPC framework's serializer base (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.codec;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;

/**
 * Serializer base with the errors it raises.
 */
public abstract class AbstractSerializer implements Serializer {

    /** Error type of a serialization failure. */
    public static final int SERIALIZE_ERROR   = 300;

    /** Error type of a deserialization failure. */
    public static final int DESERIALIZE_ERROR = 301;

    protected SofaRpcException buildSerializeError(String message, Throwable throwable) {
        return new SofaRpcException(SERIALIZE_ERROR, message, throwable);
    }

    protected SofaRpcException buildDeserializeError(String message) {
        return new SofaRpcException(DESERIALIZE_ERROR, message);
    }

    protected SofaRpcException buildDeserializeError(String message, Throwable throwable) {
        return new SofaRpcException(DESERIALIZE_ERROR, message, throwable);
    }
}
