/*
 * Stand-in for the RPC framework's dynamic-config manager factory (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.dynamic;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out one in-memory {@link DynamicConfigManager} per config-center alias.
 */
public class DynamicConfigManagerFactory {

    private static final ConcurrentMap<String, DynamicConfigManager> MANAGERS = new ConcurrentHashMap<String, DynamicConfigManager>();

    /** The manager of the alias, made on first use (the app name does not select another one). */
    public static DynamicConfigManager getDynamicManager(String appName, String alias) {
        DynamicConfigManager manager = MANAGERS.get(alias);
        if (manager == null) {
            MANAGERS.putIfAbsent(alias, new DynamicConfigManager());
            manager = MANAGERS.get(alias);
        }
        return manager;
    }
}
