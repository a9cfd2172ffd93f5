/*
 * Stand-in for the dynamic-config (DRM) client: it records each registered resource in memory.
 * The config server's push is a call of the resource's @DAttribute setter, made by whoever plays the server
 * (directly, or through push, which reaches every resource registered under the id, converts the text to the
 * setter's String or boolean parameter, and keeps the value for a resource registered later).
 */
package com.alipay.drm.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.Config;
import com.alipay.drm.client.api.model.DistributedResource;

/**
 * Stand-in DRM client: keeps the registered resources by id.
 */
public class DRMClient {

    private static final DRMClient                        INSTANCE  = new DRMClient();

    private final ConcurrentHashMap<String, List<DistributedResource>> resources = new ConcurrentHashMap<String, List<DistributedResource>>();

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
        DistributedResource distributedResource = new DistributedResource(resource);
        resources.computeIfAbsent(resourceId, id -> new CopyOnWriteArrayList<DistributedResource>()).add(distributedResource);
        Map<String, String> values = pushed.get(resourceId);
        if (values != null) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                callSetter(resource, value.getKey(), value.getValue());
            }
        }
        return distributedResource;
    }

    /**
     * The config server's push: keeps the value of the resource's attribute and calls its setter
     * on every resource registered under the id (now, or at registration).
     */
    public void push(String resourceId, String attribute, String value) {
        pushed.computeIfAbsent(resourceId, id -> new ConcurrentHashMap<String, String>()).put(attribute, value);
        List<DistributedResource> registered = resources.get(resourceId);
        if (registered != null) {
            for (DistributedResource resource : registered) {
                callSetter(resource.getResource(), attribute, value);
            }
        }
    }

    private static void callSetter(Object resource, String attribute, String value) {
        String setter = "set" + Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        for (Method method : resource.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(setter) && types.length == 1
                && (types[0] == String.class || types[0] == boolean.class)) {
                try {
                    method.invoke(resource, types[0] == boolean.class ? Boolean.valueOf(value) : value);
                    return;
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException("push of " + attribute + " failed", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("setter of attribute " + attribute + " is not accessible", e);
                }
            }
        }
        throw new IllegalArgumentException("no setter for attribute " + attribute);
    }

    /** Registers the resource under the config's id, or the id of its @DResource when the config has none. */
    public DistributedResource register(Object resource, Config config) {
        if (config.getId() == null) {
            return register(resource, config.getAppName());
        }
        return register(resource, config.getAppName(), config.getId());
    }
}
