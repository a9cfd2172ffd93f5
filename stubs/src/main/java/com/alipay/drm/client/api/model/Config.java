/*
 * Stand-in for the DRM client's registration settings.
 */
package com.alipay.drm.client.api.model;

/**
 * Where a resource is registered: region, app name and resource id.
 */
public class Config {

    private String appName;
    private String id;

    /** The stand-in serves one region, so the region is not kept. */
    public void setRegion(String region) {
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
