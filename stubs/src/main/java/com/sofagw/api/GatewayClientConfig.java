/*
 * Stand-in for the gateway registration client's settings (it can't be had); a plain settings bag.
 */
package com.sofagw.api;

import com.alipay.remoting.rpc.protocol.UserProcessor;

import java.util.List;

/**
 * Stand-in: where the gateway is, the keys the client signs in with, and the processors that
 * handle the calls the gateway forwards (the stand-in gateway reads none of them).
 */
public class GatewayClientConfig {

    private final String              dataCenter;

    private final String              instanceId;

    private final String              accessKey;

    private final String              secretKey;

    private final String              algorithm;

    private final List<UserProcessor> processors;

    public GatewayClientConfig(String dataCenter, String instanceId, String accessKey, String secretKey,
                               String algorithm, List<UserProcessor> processors) {
        this.dataCenter = dataCenter;
        this.instanceId = instanceId;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.algorithm = algorithm;
        this.processors = processors;
    }
}
