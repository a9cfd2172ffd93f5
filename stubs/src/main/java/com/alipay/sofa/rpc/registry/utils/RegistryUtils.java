/*
 * Stand-in for the RPC framework's registry helpers (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.registry.utils;

import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;

/**
 * Registry helpers.
 */
public class RegistryUtils {

    /** The name a service is registered under for a protocol: "unique name@protocol". */
    public static String buildUniqueName(AbstractInterfaceConfig config, String protocol) {
        return ConfigUniqueNameGenerator.getUniqueName(config) + "@" + protocol;
    }
}
