/*
 * Stand-in for the DRM client's registered-resource handle.
 */
package com.alipay.drm.client.api.model;

/**
 * A resource registered with the stand-in DRM client.
 */
public class DistributedResource {

    private final String appName;
    private final String id;
    private final Object resource;

    public DistributedResource(String appName, String id, Object resource) {
        this.appName = appName;
        this.id = id;
        this.resource = resource;
    }

    public String getAppName() {
        return appName;
    }

    public String getId() {
        return id;
    }

    public Object getResource() {
        return resource;
    }
}
