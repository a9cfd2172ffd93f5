/*
 * Stand-in for the RPC framework's consul registry helpers (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.registry.consul;

import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.registry.utils.RegistryUtils;

/**
 * Consul registry helpers.
 */
public class ConsulUtils {

    /** The id of one provider instance: its registered name, host and port. */
    public static String buildServiceId(ProviderConfig config, ServerConfig server) {
        return RegistryUtils.buildUniqueName(config, server.getProtocol()) + "-" + server.getHost() + "-"
            + server.getPort();
    }
}
