/*
 * Stand-in for the registry client's configuration: a plain settings bag.
 */
package com.alipay.sofa.registry.client.api;

/**
 * Stand-in: the registry client's settings, set by whoever creates the client.
 */
public class RegistryClientConfig {

    private String registryEndpoint;

    private int    registryEndpointPort;

    private String env;

    private String zone;

    private String dataCenter;

    private String appName;

    private String instanceId;

    private String region;

    private int    syncConfigRetryInterval;

    public String getRegistryEndpoint() {
        return registryEndpoint;
    }

    public void setRegistryEndpoint(String registryEndpoint) {
        this.registryEndpoint = registryEndpoint;
    }

    public int getRegistryEndpointPort() {
        return registryEndpointPort;
    }

    public void setRegistryEndpointPort(int registryEndpointPort) {
        this.registryEndpointPort = registryEndpointPort;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Nothing here sets this value, so it stays 0 in this stub; the real client's configuration is
     * an interface whose values come from its builder.
     */
    public int getSyncConfigRetryInterval() {
        return syncConfigRetryInterval;
    }
}
