/*
 * Stand-in for the RPC framework's custom hessian serializer (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.codec.sofahessian.serialize;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.transport.AbstractByteBuf;

import java.util.Map;

/**
 * Serializes one class in its own way instead of the generic hessian way.
 */
public interface CustomHessianSerializer<T> {

    AbstractByteBuf encodeObject(T object, Map<String, String> context) throws SofaRpcException;

    T decodeObject(AbstractByteBuf data, Map<String, String> context) throws SofaRpcException;

    void decodeObjectByTemplate(AbstractByteBuf data, Map<String, String> context, T template)
        throws SofaRpcException;
}
