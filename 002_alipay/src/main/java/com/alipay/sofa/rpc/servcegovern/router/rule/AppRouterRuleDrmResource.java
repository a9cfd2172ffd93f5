/*
 * Subscribes to the router rules of one app and traffic direction through DRMClient and keeps the
 * latest rule text together with its parsed list. The constructor registers the instance under an
 * id built from the app name. setRouterRule turns each received JSON text into the list that
 * getRouterRules returns.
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
public class AppRouterRuleDrmResource {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppRouterRuleDrmResource.class);

    private static final Gson GSON = new Gson();

    @DAttribute
    private String routerRule;

    /**
     * Volatile so that a list parsed on the updating thread is seen by routing threads; it stays
     * null until the first rule text is parsed.
     */
    private volatile List<RouterRule> routerRules;

    public AppRouterRuleDrmResource(String appName, TrafficType trafficType) {
        Config config = new Config();
        config.setRegion("sofa");
        config.setAppName("config");
        // Outbound maps to an egress id and inbound to an ingress id; any other type leaves the id
        // unset.
        switch (trafficType) {
            case OUTBOUND:
                config.setId("sofa.egress.apps." + appName);
                break;
            case INBOUND:
                config.setId("sofa.ingress.apps." + appName);
                break;
            default:
                break;
        }

        DRMClient.getInstance().register(this, config);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Subscriber app router rules from drm. app = {}, traffic type = {}", appName, trafficType);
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
        // If parsing throws, the error is logged and the previously parsed list is kept; a text
        // that Gson parses to null gives an empty list.
        try {
            RouterRuleGroup routerRuleGroup = GSON.fromJson(routerRule, RouterRuleGroup.class);
            this.routerRules = routerRuleGroup != null ? routerRuleGroup.getRouterRules() : new ArrayList<RouterRule>();
        } catch (Exception e) {
            LOGGER.error("Deserialize router rule failed. rules = " + routerRule, e);
        }
    }
}
