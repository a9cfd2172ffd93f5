/*
 * Keeps an app-level auth rule, pushed as JSON text, together with its parsed AuthRuleGroup in two
 * volatile fields. Each push through setAuthRule stores and logs the raw text, then rebuilds the
 * parsed group that getAuthRuleGroup hands to readers.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;

/**
 * 应用级鉴权规则的动态配置（JSON），每个应用注册一份
 *
 */
@DResource(id = "com.alipay.sofa.rpc.auth.app.rule")
public class DrmAppAuthRuleConfig {

    private static final Logger    LOGGER = LoggerFactory.getLogger(DrmAppAuthRuleConfig.class);

    private static final Gson      GSON   = new Gson();

    /** JSON data */
    @DAttribute
    private volatile String        authRule;

    /** Object of JSON data */
    private volatile AuthRuleGroup authRuleGroup;

    public AuthRuleGroup getAuthRuleGroup() {
        return authRuleGroup;
    }

    /**
     * 空值清除规则；解析失败时沿用之前的规则
     */
    public void setAuthRule(String authRule) {
        this.authRule = authRule;
        DrmConfigChangeLogUtils.logChangedEvent("authRule", authRule);
        try {
            // Null or empty text sets the group to null. A parse failure is caught and logged, so
            // the previous group stays in place while authRule already holds the new text.
            this.authRuleGroup = Strings.isNullOrEmpty(authRule) ? null : GSON.fromJson(authRule,
                AuthRuleGroup.class);
        } catch (Exception e) {
            LOGGER.error("Deserialize auth rule failed. rules = " + authRule, e);
        }
    }
}
