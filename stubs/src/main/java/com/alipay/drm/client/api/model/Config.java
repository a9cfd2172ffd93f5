/*
 * Stand-in for the DRM client's registration settings.
 */
package com.alipay.drm.client.api.model;

/**
 * Where a resource is registered: region, app name and resource id.
 */
public class Config {

    private String region;
    private String appName;
    private String id;

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
