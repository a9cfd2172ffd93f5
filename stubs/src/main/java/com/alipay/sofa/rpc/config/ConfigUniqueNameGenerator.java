/*
 * Stand-in for the RPC framework's unique service name (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.config;

/**
 * Builds a service's unique name: the interface, and ":" with the unique id when there is one.
 */
public class ConfigUniqueNameGenerator {

    public static String getUniqueName(AbstractInterfaceConfig config) {
        String uniqueId = config.getUniqueId();
        return config.getInterfaceId() + (uniqueId == null || uniqueId.isEmpty() ? "" : ":" + uniqueId);
    }
}
