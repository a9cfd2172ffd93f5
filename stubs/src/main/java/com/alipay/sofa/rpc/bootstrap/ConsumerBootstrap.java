/*
 * Stand-in for the RPC framework's consumer bootstrap (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.bootstrap;

import com.alipay.sofa.rpc.client.Cluster;
import com.alipay.sofa.rpc.config.ConsumerConfig;

/**
 * Joins a consumer config with its cluster.
 */
public class ConsumerBootstrap<T> {

    private final ConsumerConfig<T> consumerConfig;

    private final Cluster           cluster;

    public ConsumerBootstrap(ConsumerConfig<T> consumerConfig, Cluster cluster) {
        this.consumerConfig = consumerConfig;
        this.cluster = cluster;
    }

    public ConsumerConfig<T> getConsumerConfig() {
        return consumerConfig;
    }

    public Cluster getCluster() {
        return cluster;
    }
}
