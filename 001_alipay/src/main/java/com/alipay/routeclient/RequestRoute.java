/*
 * Routing contract that returns a complete ZoneInfo, chosen from a route context or from a group's
 * weights with mark, specific-zone and health options, or the beta zone of a group.
 */
package com.alipay.routeclient;

import com.alipay.zoneclient.internal.drflag.RouteContext;

import java.util.Map;

/**
 * 这里的路由返回的是一个完整的zoneInfo信息，里面包含一些domain的信息
 */
public interface RequestRoute {

    public ZoneInfo doRoute(RouteContext routeContext);

    /**
     * 通过流量权重路由
     *
     * @param group
     * @param ifMark
     * @return
     */
    public ZoneInfo routeByWeight(FlowRuleGroup group, boolean ifMark, boolean specifyZone, Map<String, String> healthMap);

    public ZoneInfo routeByWeight(RouteContext context, FlowRuleGroup group);

    public ZoneInfo getBetaZone(FlowRuleGroup group);
}
