/*
 * Stand-in for the RPC framework's consumer config (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A service reference: protocol, direct URL or registries, and its listener and bootstrap.
 */
public class ConsumerConfig<T> extends AbstractInterfaceConfig<T, ConsumerConfig<T>> {

    private String                       protocol  = "bolt";

    private String                       directUrl;

    private boolean                      subscribe = true;

    private boolean                      generic;

    private List<RegistryConfig>         registry  = new ArrayList<RegistryConfig>();

    private ProviderInfoListener         providerInfoListener;

    private transient ConsumerBootstrap<T> consumerBootstrap;

    public String getProtocol() {
        return protocol;
    }

    public ConsumerConfig<T> setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getDirectUrl() {
        return directUrl;
    }

    public boolean isSubscribe() {
        return subscribe;
    }

    public boolean isGeneric() {
        return generic;
    }

    public ConsumerConfig<T> setGeneric(boolean generic) {
        this.generic = generic;
        return this;
    }

    public List<RegistryConfig> getRegistry() {
        return registry;
    }

    public ProviderInfoListener getProviderInfoListener() {
        return providerInfoListener;
    }

    public ConsumerConfig<T> setProviderInfoListener(ProviderInfoListener providerInfoListener) {
        this.providerInfoListener = providerInfoListener;
        return this;
    }

    public ConsumerBootstrap<T> getConsumerBootstrap() {
        return consumerBootstrap;
    }

    public ConsumerConfig<T> setConsumerBootstrap(ConsumerBootstrap<T> consumerBootstrap) {
        this.consumerBootstrap = consumerBootstrap;
        return this;
    }

    /** The key of this reference: protocol, interface and unique id. */
    public String buildKey() {
        return protocol + "://" + interfaceId + ":" + uniqueId;
    }
}
