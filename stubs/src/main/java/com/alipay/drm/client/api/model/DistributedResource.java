/*
 * Stand-in for the DRM client's registered-resource handle.
 */
package com.alipay.drm.client.api.model;

/**
 * A resource registered with the stand-in DRM client.
 */
public class DistributedResource {

    private final Object resource;

    public DistributedResource(Object resource) {
        this.resource = resource;
    }

    public Object getResource() {
        return resource;
    }
}
