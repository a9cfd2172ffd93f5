/*
 * Holds one app's governance rules, both as JSON strings pushed through the DRM client and as
 * parsed objects that request filters read. Each setter parses the new string with Gson and
 * replaces a volatile reference with a newly built group or map. Readers therefore see either the
 * old rules or the new ones, never a half-filled set. Circuit-breaker rules are also filtered by
 * resource format and config limits. The change is then handed to CircuitBreakerCommand with both
 * the old and the new map before the field is replaced.
 */
package com.alipay.sofa.rpc.servcegovern.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.api.model.Config;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerCommand;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerContants;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerTypeEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerAppRule;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerConfig;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRuleItem;
import com.alipay.sofa.rpc.servcegovern.downgrade.model.DowngradeRuleGroup;
import com.alipay.sofa.rpc.servcegovern.faultinject.model.FaultInjectRule;
import com.alipay.sofa.rpc.servcegovern.faultinject.model.FaultInjectRuleGroup;
import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ID 下的资源
 *
 */
@DResource(id = "com.alipay.sofa.middleware.servicegov.apps")
public class AppGovernanceDrmResource {

    private static final Logger                              LOGGER               = LoggerFactory.getLogger(AppGovernanceDrmResource.class);
    /**
     * Double-checked lazy singleton; volatile makes the fully constructed object visible to
     * threads that skip the lock.
     */
    private static volatile AppGovernanceDrmResource         instance;
    private static final Gson                                GSON                 = new Gson();

    /** JSON data */
    @DAttribute
    private volatile String                                  downgradeRule;
    @DAttribute
    private volatile String                                  circuitBreakerRules;
    @DAttribute
    private volatile String                                  faultInjectRules;

    /** Objects of JSON data */
    private volatile DowngradeRuleGroup                      downgradeRuleGroup;
    private volatile ConcurrentHashMap<String, FaultInjectRule>      faultInjectRuleMap;
    private volatile ConcurrentHashMap<String, CircuitBreakerRule>   circuitBreakerRuleMap;

    /**
     * Registers under the DRM id with the app name appended; for example, app "foo" becomes
     * "com.alipay.sofa.middleware.servicegov.apps.foo".
     */
    private AppGovernanceDrmResource(String appName) {
        Config config = new Config();
        config.setRegion("sofa");
        config.setAppName("config");
        config.setId("com.alipay.sofa.middleware.servicegov.apps." + appName);
        DRMClient.getInstance().register(this, config);
    }

    /**
     * Only the first call constructs and registers an instance; later calls return that same
     * instance whatever app name they pass.
     */
    public static AppGovernanceDrmResource getInstance(String appName) {
        if (instance == null) {
            synchronized(AppGovernanceDrmResource.class) {
                if (instance == null) {
                    instance = new AppGovernanceDrmResource(appName);
                }
            }
        }
        return instance;
    }

    public DowngradeRuleGroup getDowngradeRuleGroup() {
        return downgradeRuleGroup;
    }

    public String getDowngradeRule() {
        return downgradeRule;
    }

    public void setDowngradeRule(String downgradeRule) {
        this.downgradeRule = downgradeRule;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received downgrade rules. rules = {} ", downgradeRule);
        }

        try {
            // On a parse error the previous group stays in place, although the raw string field
            // above already holds the new text. A null or empty string parses to null, which the
            // filter treats as having no rules.
            this.downgradeRuleGroup = GSON.fromJson(downgradeRule, DowngradeRuleGroup.class);
        } catch (Exception e) {
            LOGGER.error("Deserialize downgrade rule failed. rules = " + downgradeRule, e);
        }
    }

    public ConcurrentHashMap<String, FaultInjectRule> getFaultInjectRuleMap() {
        return faultInjectRuleMap;
    }

    public String getFaultInjectRules() {
        return faultInjectRules;
    }

    public void setFaultInjectRules(String faultInjectRules) {
        this.faultInjectRules = faultInjectRules;
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received fault inject rules. rules = {} ", faultInjectRules);
        }

        try {
            FaultInjectRuleGroup faultInjectRuleGroup = GSON.fromJson(faultInjectRules,
                    FaultInjectRuleGroup.class);
            // The map is built separately and published in one assignment, so lookups never see a
            // partly filled map.
            ConcurrentHashMap<String, FaultInjectRule> newFaultInjectRuleMap = new ConcurrentHashMap<>();
            List<FaultInjectRule> rules = faultInjectRuleGroup == null ? null
                    : faultInjectRuleGroup.getFaultInjectRules();
            if (rules == null || rules.isEmpty()) {
                this.faultInjectRuleMap = newFaultInjectRuleMap;
                return;
            }
            for (FaultInjectRule rule : rules) {
                // Rules are keyed by resource, so a later rule with the same resource replaces an
                // earlier one. A null resource makes ConcurrentHashMap throw; the catch logs it
                // and the old map stays.
                newFaultInjectRuleMap.put(rule.getResource(), rule);
            }
            this.faultInjectRuleMap = newFaultInjectRuleMap;
        } catch (Exception e) {
            LOGGER.error("Deserialize fault inject rule failed. rules = " + faultInjectRules, e);
        }
    }

    public String getCircuitBreakerRules() {
        return circuitBreakerRules;
    }

    public void setCircuitBreakerRules(String circuitBreakerRules) {
        // Unlike the other setters, this one stores the raw string only after parsing succeeds and
        // the rules are accepted, so the field reflects the last config that took effect.
        try {
            CircuitBreakerAppRule circuitBreakerAppRule = GSON.fromJson(circuitBreakerRules, CircuitBreakerAppRule.class);
            if (circuitBreakerAppRule == null
                    || circuitBreakerAppRule.getCircuitBreakerRules() == null
                    || circuitBreakerAppRule.getCircuitBreakerRules().isEmpty()) {
                // An absent or empty rule list resets the command from the old map to null, then
                // clears the stored map.
                CircuitBreakerCommand.getInstance()
                        .resetCircuitBreakerCommand(this.circuitBreakerRuleMap,
                                null);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("circuitBreaker rule changed to null and circuit-breaker reset, rules = "
                            + circuitBreakerRules);
                }
                this.circuitBreakerRuleMap = null;
                this.circuitBreakerRules = circuitBreakerRules;
                return;
            }

            // A list over the limit is dropped whole; the previous rules, map and raw string all
            // stay in effect.
            if (circuitBreakerAppRule.getCircuitBreakerRules().size() > CircuitBreakerContants.MAX_RULE_NUM) {
                LOGGER.error("circuitBreaker rules num is beyond 1000, ignore this config");
                return;
            }

            ConcurrentHashMap<String, CircuitBreakerRule> newCircuitBreakerRuleMap = new ConcurrentHashMap<>();

            for (CircuitBreakerRule circuitBreakerRule : circuitBreakerAppRule.getCircuitBreakerRules()) {
                String key = circuitBreakerRule.getResource();
                // A rule is kept only if its resource is non-empty, its item list is non-null, its
                // resource passes checkResource and at least one item is valid. Because of the &&
                // order, items are pruned only for rules whose resource passed.
                if (!Strings.isNullOrEmpty(key)
                        && circuitBreakerRule.getCircuitBreakerRuleItems() != null
                        && checkResource(key)
                        && effectiveRuleItems(circuitBreakerRule.getCircuitBreakerRuleItems())) {
                    newCircuitBreakerRuleMap.put(key, circuitBreakerRule);
                }
            }
            // Receives the map still held in the field along with the new one, so it has to run
            // before the assignment below replaces it.
            CircuitBreakerCommand.getInstance()
                    .resetCircuitBreakerCommand(this.circuitBreakerRuleMap, newCircuitBreakerRuleMap);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("circuitBreaker rule changed and circuit-breaker reset, rules = "
                        + circuitBreakerRules);
            }
            this.circuitBreakerRuleMap = newCircuitBreakerRuleMap;
            this.circuitBreakerRules = circuitBreakerRules;
        } catch (Exception e) {
            LOGGER.error("Deserialize circuitBreaker rule failed. rules = " + circuitBreakerRules,
                    e);
        }
    }

    public ConcurrentHashMap<String, CircuitBreakerRule> getCircuitBreakerRuleMap() {
        return circuitBreakerRuleMap;
    }

    /**
     * 有效检查熔断规则项, 同时剔除其中的错误规则项
     *
     * @param ruleItems 待检查的规则项目
     * @return true or false
     */
    private boolean effectiveRuleItems(List<CircuitBreakerRuleItem> ruleItems) {

        // Modifies the given list: invalid items are removed in place, so the stored rule keeps
        // only valid items. Example: with two items where one has sleepWindow 0, one item is left
        // and the result is true; if both are invalid the list becomes empty and the rule is
        // dropped.
        if (ruleItems == null || ruleItems.isEmpty()) {
            return false;
        }

        // Invalid items are collected first and removed after the loop, because removing inside a
        // for-each loop would throw ConcurrentModificationException.
        List<CircuitBreakerRuleItem> errorItem = new ArrayList<>();

        for (CircuitBreakerRuleItem item : ruleItems) {
            if (!effectiveConfig(item)) {
                errorItem.add(item);
            }
        }

        ruleItems.removeAll(errorItem);
        return !ruleItems.isEmpty();
    }

    private boolean effectiveConfig(CircuitBreakerRuleItem item) {
        CircuitBreakerConfig config = item.getConfig();
        // The rule type is compared without regard to case. AVG_RT needs a positive metric window
        // and sleep window plus non-negative volume and RT thresholds. ERROR_RATIO instead needs a
        // non-negative error percentage and also a positive rpcTimeout. Any other type, or a null
        // config, is rejected.
        if (CircuitBreakerTypeEnum.AVG_RT.getValue().equalsIgnoreCase(item.getRuleType())) {
            return config != null
                    && config.getTotalMetricWindow() > 0
                    && config.getRequestVolumeThreshold() >= 0
                    && config.getAverageRtThreshold() >= 0
                    && config.getSleepWindow() > 0;
        } else if (CircuitBreakerTypeEnum.ERROR_RATIO.getValue().equalsIgnoreCase(item.getRuleType())) {
            return config != null
                    && config.getTotalMetricWindow() > 0
                    && config.getRequestVolumeThreshold() >= 0
                    && config.getErrorPercentThreshold() >= 0
                    && config.getRpcTimeout() > 0
                    && config.getSleepWindow() > 0;
        }
        return false;
    }

    private boolean checkResource(String key) {

        // Checks the key from its end: the last part must be "r", the one before it "i" or "o",
        // and the one before that a service part. Example:
        // "com.example.FooService:1.0:DEFAULT:o:r" splits into five parts and passes, while
        // "FooService:o:x" fails on its last part.
        String[] splits = key.split(":");
        if (splits.length < 3) {
            return false;
        }

        int last = splits.length -1;

        // check uri
        if (!splits[last].equalsIgnoreCase("r")) {
            return false;
        }

        last--;

        // check direction
        if (!splits[last].equalsIgnoreCase("i") && !splits[last].equalsIgnoreCase("o")) {
            return false;
        }

        //check service name
        last--;
        String suffix = splits[last].toUpperCase();
        // This is a substring test after upper-casing, so any service part containing DEFAULT or
        // REST passes, as does a part equal to "*.*".
        if (!suffix.contains("DEFAULT") && !suffix.contains("REST") && !"*.*".equals(suffix)) {
            return false;
        }
        return true;
    }
}
