/*
 * Stand-in for the RPC framework's dynamic-config manager (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.dynamic;

import com.alipay.sofa.rpc.auth.AuthRuleGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The dynamic config of one config-center alias, held in memory: the auth rule group of each
 * service. The config center's push is a call of {@link #setServiceAuthRule}, made by whoever
 * plays the config center.
 */
public class DynamicConfigManager {

    private final Map<String, AuthRuleGroup> serviceAuthRules = new ConcurrentHashMap<String, AuthRuleGroup>();

    /** The auth rule group of the service, or null when none was pushed. */
    public AuthRuleGroup getServiceAuthRule(String service) {
        return service == null ? null : serviceAuthRules.get(service);
    }

    /** Sets the auth rule group of the service; null removes it. */
    public void setServiceAuthRule(String service, AuthRuleGroup authRuleGroup) {
        if (authRuleGroup == null) {
            serviceAuthRules.remove(service);
        } else {
            serviceAuthRules.put(service, authRuleGroup);
        }
    }
}
