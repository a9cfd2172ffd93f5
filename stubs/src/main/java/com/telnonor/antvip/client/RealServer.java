/*
 * Stand-in for the VIP-service client's server entry.
 */
package com.telnonor.antvip.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in: one server behind a VIP, with its data centre and tags.
 */
public class RealServer {

    private final String              ip;

    private final int                 healthCheckPort;

    private final String              dataCenter;

    private final Map<String, String> tags;

    public RealServer(String ip, int healthCheckPort, String dataCenter, Map<String, String> tags) {
        this.ip = ip;
        this.healthCheckPort = healthCheckPort;
        this.dataCenter = dataCenter;
        this.tags = tags == null ? new HashMap<String, String>() : tags;
    }

    public String getIp() {
        return ip;
    }

    public int getHealthCheckPort() {
        return healthCheckPort;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public String getTag(String tagKey) {
        return tags.get(tagKey);
    }
}
