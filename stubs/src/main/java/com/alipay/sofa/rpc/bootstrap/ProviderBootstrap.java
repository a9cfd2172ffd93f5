/*
 * Stand-in for the RPC framework's provider bootstrap (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.bootstrap;

import com.alipay.sofa.rpc.config.ProviderConfig;

/**
 * Holds an exported provider's config.
 */
public class ProviderBootstrap<T> {

    private final ProviderConfig<T> providerConfig;

    public ProviderBootstrap(ProviderConfig<T> providerConfig) {
        this.providerConfig = providerConfig;
    }

    public ProviderConfig<T> getProviderConfig() {
        return providerConfig;
    }
}
