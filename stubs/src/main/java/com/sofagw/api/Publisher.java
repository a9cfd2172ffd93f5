/*
 * Stand-in for the gateway registration client's publisher (it can't be had); a plain version written from this project's callers.
 */
package com.sofagw.api;

import java.util.Map;

/**
 * One published service: its name, the gateway host it is reached by, and its properties.
 */
public class Publisher {

    private String              serviceName;

    private String              host;

    private Map<String, String> properties;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
