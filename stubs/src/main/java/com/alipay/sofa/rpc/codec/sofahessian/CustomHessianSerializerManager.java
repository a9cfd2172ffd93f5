/*
 * Stand-in for the RPC framework's custom hessian serializer registry (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.codec.sofahessian;

import com.alipay.sofa.rpc.codec.sofahessian.serialize.CustomHessianSerializer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The custom serializers by class.
 */
public class CustomHessianSerializerManager {

    private static final Map<Class, CustomHessianSerializer> SERIALIZERS = new ConcurrentHashMap<Class, CustomHessianSerializer>();

    public static CustomHessianSerializer getSerializer(Class clazz) {
        return SERIALIZERS.get(clazz);
    }

    public static void addSerializer(Class clazz, CustomHessianSerializer serializer) {
        SERIALIZERS.put(clazz, serializer);
    }
}
