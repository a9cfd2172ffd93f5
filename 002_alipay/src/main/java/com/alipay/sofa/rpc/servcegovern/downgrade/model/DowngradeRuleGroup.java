/*
 * Holds an application's group switch and its ordered downgrade rules, both read only. An absent
 * list stays null, and an absent switch reads as false.
 */
package com.alipay.sofa.rpc.servcegovern.downgrade.model;

import java.util.List;

/**
 * 应用的降级规则组，由 DRM 推送的 JSON 填充
 *
 */
public class DowngradeRuleGroup {

    // 规则组开关
    private boolean             enabled;

    // 降级规则，按顺序匹配
    private List<DowngradeRule> downgradeRules;

    public boolean isEnabled() {
        return enabled;
    }

    public List<DowngradeRule> getDowngradeRules() {
        return downgradeRules;
    }
}
