/*
 * Stand-in for the RPC framework's serializer (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.codec;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.ext.Extensible;
import com.alipay.sofa.rpc.transport.AbstractByteBuf;

import java.util.Map;

/**
 * Turns objects into bytes and back.
 */
@Extensible
public interface Serializer {

    AbstractByteBuf encode(Object object, Map<String, String> context) throws SofaRpcException;

    Object decode(AbstractByteBuf data, Class clazz, Map<String, String> context) throws SofaRpcException;

    void decode(AbstractByteBuf data, Object template, Map<String, String> context) throws SofaRpcException;
}
