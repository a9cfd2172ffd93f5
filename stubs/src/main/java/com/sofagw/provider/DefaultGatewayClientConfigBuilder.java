/*
 * Stand-in for the gateway registration client's config builder (it can't be had); a plain version written from this project's callers.
 */
package com.sofagw.provider;

import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.sofagw.api.GatewayClientConfig;

import java.util.List;

/**
 * Stand-in: builds a GatewayClientConfig.
 */
public class DefaultGatewayClientConfigBuilder {

    private String              dataCenter;

    private String              instanceId;

    private String              accessKey;

    private String              secretKey;

    private String              algorithm;

    private List<UserProcessor> processors;

    public DefaultGatewayClientConfigBuilder setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setProcessors(List<UserProcessor> processors) {
        this.processors = processors;
        return this;
    }

    public GatewayClientConfig createDefaultGatewayClientConfig() {
        return new GatewayClientConfig(dataCenter, instanceId, accessKey, secretKey, algorithm, processors);
    }
}
