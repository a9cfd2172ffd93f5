/*
 * Stand-in for the dynamic-config (DRM) client: it records each registered resource in memory.
 * The config server's push is a call of the resource's @DAttribute setter, made by whoever plays the server.
 */
package com.alipay.drm.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.Config;
import com.alipay.drm.client.api.model.DistributedResource;

/**
 * Stand-in DRM client: keeps the registered resources by id.
 */
public class DRMClient {

    private static final DRMClient                        INSTANCE  = new DRMClient();

    private final Map<String, DistributedResource>        resources = new ConcurrentHashMap<String, DistributedResource>();

    public static DRMClient getInstance() {
        return INSTANCE;
    }

    /** Registers the resource under the id of its @DResource. */
    public DistributedResource register(Object resource, String appName) {
        DResource annotation = resource.getClass().getAnnotation(DResource.class);
        String id = annotation == null ? resource.getClass().getName() : annotation.id();
        return register(resource, appName, id);
    }

    /** Registers the resource under the given id. */
    public DistributedResource register(Object resource, String appName, String resourceId) {
        DistributedResource distributedResource = new DistributedResource(appName, resourceId, resource);
        resources.put(resourceId, distributedResource);
        return distributedResource;
    }

    /** Registers the resource under the config's id. */
    public DistributedResource register(Object resource, Config config) {
        return register(resource, config.getAppName(), config.getId());
    }
}
