package com.alipay.sofa.rpc.servcegovern.router.model;

import java.util.List;

/**
 * 一个应用或服务的路由规则组，由 DRM 推送的 JSON 填充
 *
 */
public class RouterRuleGroup {

    // 路由规则，按顺序匹配
    private List<RouterRule> routerRules;

    public List<RouterRule> getRouterRules() {
        return routerRules;
    }
}
