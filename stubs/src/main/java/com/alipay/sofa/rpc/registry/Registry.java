/*
 * Stand-in for the RPC framework's registry base (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.ext.Extensible;

import java.util.List;

/**
 * A registry: providers are published to it and consumers subscribe to their providers' addresses.
 */
@Extensible(singleton = false)
public abstract class Registry {

    protected RegistryConfig registryConfig;

    protected Registry(RegistryConfig registryConfig) {
        this.registryConfig = registryConfig;
    }

    public abstract void init();

    public abstract boolean start();

    public abstract void register(ProviderConfig config);

    public abstract void unRegister(ProviderConfig config);

    public abstract void batchUnRegister(List<ProviderConfig> configs);

    /** The consumer's providers known now (later changes go to its ProviderInfoListener). */
    public abstract List<ProviderGroup> subscribe(ConsumerConfig config);

    public abstract void unSubscribe(ConsumerConfig config);

    public abstract void batchUnSubscribe(List<ConsumerConfig> configs);

    public abstract void destroy();
}
