/*
 * Stand-in for the RPC framework's client transport config (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.transport;

import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.config.ConsumerConfig;

/**
 * What a client transport connects to, and for which consumer.
 */
public class ClientTransportConfig {

    private ConsumerConfig consumerConfig;

    private ProviderInfo   providerInfo;

    public ConsumerConfig getConsumerConfig() {
        return consumerConfig;
    }

    public ClientTransportConfig setConsumerConfig(ConsumerConfig consumerConfig) {
        this.consumerConfig = consumerConfig;
        return this;
    }

    public ProviderInfo getProviderInfo() {
        return providerInfo;
    }
}
