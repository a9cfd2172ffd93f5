/*
 * Lazily creates and caches one DRM subscription resource per app or service id and traffic
 * direction, and returns the rules that resource currently holds. Each lookup first reads the map
 * without locking. On a miss it takes a per-key lock object, checks again, and only then creates
 * and stores the resource, so each key is registered once. The returned list may be null until
 * rules have been received for that key.
 */
package com.alipay.sofa.rpc.servcegovern.router.rule;

import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.router.model.RouterRule;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DrmRouterRuleManager implements RouterRuleManager {

    private static final DrmRouterRuleManager INSTANCE = new DrmRouterRuleManager();

    /**
     * One lock object per cache key, created under a lock on this map; lock objects are kept for
     * the life of the manager.
     */
    private final Map<String, Object> lockHolder = Maps.newConcurrentMap();

    private ConcurrentHashMap<String, AppRouterRuleDrmResource> appRouterRuleMap = new ConcurrentHashMap<String, AppRouterRuleDrmResource>();

    private ConcurrentHashMap<String, ServiceRouterRuleDrmResource> serviceRouterRuleMap = new ConcurrentHashMap<String, ServiceRouterRuleDrmResource>();

    private DrmRouterRuleManager() {
    }

    public static DrmRouterRuleManager getInstance() {
        return INSTANCE;
    }

    @Override
    public List<RouterRule> getAppRouterRules(String appName, TrafficType trafficType) {
        String cacheKey = genCacheKey(appName, trafficType);
        AppRouterRuleDrmResource appRouterRuleDrmResource = appRouterRuleMap.get(cacheKey);
        if (appRouterRuleDrmResource != null) {
            return appRouterRuleDrmResource.getRouterRules();
        }

        // The second check under the per-key lock stops two threads that both missed the map from
        // each constructing and registering a resource, while lookups for other keys are not
        // blocked.
        Object lock = lockHolder.get(cacheKey);
        if (lock == null) {
            synchronized (lockHolder) {
                lock = lockHolder.get(cacheKey);
                if (lock == null) {
                    lock = new Object();
                    lockHolder.put(cacheKey, lock);
                }
            }
        }
        synchronized (lock) {
            appRouterRuleDrmResource = appRouterRuleMap.get(cacheKey);
            if (appRouterRuleDrmResource != null) {
                return appRouterRuleDrmResource.getRouterRules();
            }
            appRouterRuleDrmResource = new AppRouterRuleDrmResource(appName, trafficType);
            appRouterRuleMap.put(cacheKey, appRouterRuleDrmResource);
        }
        // Outside the lock this reads whatever rules the resource holds by now, which right after
        // construction may still be null.
        return appRouterRuleDrmResource.getRouterRules();
    }

    @Override
    public List<RouterRule> getServiceRouterRules(String dataId, TrafficType trafficType) {
        String cacheKey = genCacheKey(dataId, trafficType);
        ServiceRouterRuleDrmResource serviceRouterRuleDrmResource = serviceRouterRuleMap.get(cacheKey);
        if (serviceRouterRuleDrmResource != null) {
            return serviceRouterRuleDrmResource.getRouterRules();
        }

        Object lock = lockHolder.get(cacheKey);
        if (lock == null) {
            synchronized (lockHolder) {
                lock = lockHolder.get(cacheKey);
                if (lock == null) {
                    lock = new Object();
                    lockHolder.put(cacheKey, lock);
                }
            }
        }
        synchronized (lock) {
            serviceRouterRuleDrmResource = serviceRouterRuleMap.get(cacheKey);
            if (serviceRouterRuleDrmResource != null) {
                return serviceRouterRuleDrmResource.getRouterRules();
            }
            serviceRouterRuleDrmResource = new ServiceRouterRuleDrmResource(dataId, trafficType);
            serviceRouterRuleMap.put(cacheKey, serviceRouterRuleDrmResource);
        }
        return serviceRouterRuleDrmResource.getRouterRules();
    }

    /**
     * Joins the resource and the traffic type code with a plus sign; an app named demo, for
     * example, gives demo+ followed by the code.
     */
    private String genCacheKey(String resource, TrafficType trafficType) {
        return resource + "+" + trafficType.getCode();
    }

    public AppRouterRuleDrmResource getAppRouterRuleDrmResource(String appName, TrafficType trafficType) {
        return appRouterRuleMap.get(genCacheKey(appName, trafficType));
    }

    public ServiceRouterRuleDrmResource getServiceRouterRuleDrmResource(String dataId, TrafficType trafficType) {
        return serviceRouterRuleMap.get(genCacheKey(dataId, trafficType));
    }
}
