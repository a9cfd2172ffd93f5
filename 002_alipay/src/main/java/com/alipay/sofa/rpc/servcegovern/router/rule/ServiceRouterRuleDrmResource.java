/*
 * Subscribes to the router rules of one service data id and traffic direction through DRMClient,
 * keeping the latest rule text and its parsed list; it mirrors the app-level resource but builds a
 * services id.
 */
package com.alipay.sofa.rpc.servcegovern.router.rule;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.Config;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.router.model.RouterRule;
import com.alipay.sofa.rpc.servcegovern.router.model.RouterRuleGroup;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DResource(id = "none")
public class ServiceRouterRuleDrmResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceRouterRuleDrmResource.class);

    private static final Gson GSON = new Gson();

    @DAttribute
    private String routerRule;

    /**
     * Volatile for cross-thread visibility; null until the first rule text is parsed.
     */
    private volatile List<RouterRule> routerRules;

    public ServiceRouterRuleDrmResource(String serviceName, TrafficType trafficType) {
        serviceName = serviceName.replaceAll(":", "@");
        Config config = new Config();
        config.setRegion("sofa");
        config.setAppName("config");
        // Types other than outbound and inbound leave the config id unset.
        switch (trafficType) {
            case OUTBOUND:
                config.setId("sofa.egress.services." + serviceName);
                break;
            case INBOUND:
                config.setId("sofa.ingress.services." + serviceName);
                break;
            default:
                break;
        }
        DRMClient.getInstance().register(this, config);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Subscriber service router rules from drm. service = {}, traffic type = {}", serviceName, trafficType);
        }
    }

    public List<RouterRule> getRouterRules() {
        return routerRules;
    }

    public String getRouterRule() {
        return routerRule;
    }

    public void setRouterRule(String routerRule) {
        this.routerRule = routerRule;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received router rules. rules = {}", routerRule);
        }
        // A parse failure is logged and leaves the previous list in place; a null result from Gson
        // becomes an empty list.
        try {
            RouterRuleGroup routerRuleGroup = GSON.fromJson(routerRule, RouterRuleGroup.class);
            this.routerRules = routerRuleGroup != null ? routerRuleGroup.getRouterRules() : new ArrayList<RouterRule>();
        } catch (Exception e) {
            LOGGER.error("Deserialize router rule failed. rules = " + routerRule, e);
        }
    }
}
