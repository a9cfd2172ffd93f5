/*
 * Stand-in for the RPC framework's process-wide runtime context (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.context;

import com.alipay.sofa.rpc.bootstrap.ProviderBootstrap;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide values and the exported providers.
 */
public class RpcRuntimeContext {

    private static final ConcurrentMap<String, Object> CONTEXT   = new ConcurrentHashMap<String, Object>();

    private static final List<ProviderBootstrap>       PROVIDERS = new CopyOnWriteArrayList<ProviderBootstrap>();

    public static long now() {
        return System.currentTimeMillis();
    }

    public static Object get(String key) {
        return CONTEXT.get(key);
    }

    public static Object put(String key, Object value) {
        return value == null ? CONTEXT.remove(key) : CONTEXT.put(key, value);
    }

    public static Object putIfAbsent(String key, Object value) {
        return CONTEXT.putIfAbsent(key, value);
    }

    /** The exported providers (the host adds each one it exports). */
    public static List<ProviderBootstrap> getProviderConfigs() {
        return PROVIDERS;
    }
}
