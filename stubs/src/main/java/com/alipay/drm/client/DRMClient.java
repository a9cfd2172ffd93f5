/*
 * Stand-in for the dynamic-config (DRM) client: it records each registered resource in memory.
 * The config server's push is a call of the resource's @DAttribute setter, made by whoever plays the server
 * (directly, or through push, which also keeps the value and hands it to a resource registered later).
 */
package com.alipay.drm.client;

import java.lang.reflect.InvocationTargetException;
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

    private final ConcurrentHashMap<String, Map<String, String>> pushed = new ConcurrentHashMap<String, Map<String, String>>();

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
        Map<String, String> values = pushed.get(resourceId);
        if (values != null) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                callSetter(resource, value.getKey(), value.getValue());
            }
        }
        return distributedResource;
    }

    /** The resource registered under the id, or null. */
    public DistributedResource getResource(String resourceId) {
        return resources.get(resourceId);
    }

    /**
     * The config server's push: keeps the value of the resource's attribute and calls its setter
     * when the resource is registered (now, or at registration).
     */
    public void push(String resourceId, String attribute, String value) {
        Map<String, String> values = pushed.get(resourceId);
        if (values == null) {
            pushed.putIfAbsent(resourceId, new ConcurrentHashMap<String, String>());
            values = pushed.get(resourceId);
        }
        values.put(attribute, value);
        DistributedResource resource = resources.get(resourceId);
        if (resource != null) {
            callSetter(resource.getResource(), attribute, value);
        }
    }

    private static void callSetter(Object resource, String attribute, String value) {
        String setter = "set" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        try {
            resource.getClass().getMethod(setter, String.class).invoke(resource, value);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("push of " + attribute + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no setter for attribute " + attribute, e);
        }
    }

    /** Registers the resource under the config's id, or the id of its @DResource when the config has none. */
    public DistributedResource register(Object resource, Config config) {
        if (config.getId() == null) {
            return register(resource, config.getAppName());
        }
        return register(resource, config.getAppName(), config.getId());
    }
}
