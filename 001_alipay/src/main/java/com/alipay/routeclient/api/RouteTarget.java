/*
 * Enumerates where a request is routed: default zone, rule-chosen zone, or current zone.
 */
package com.alipay.routeclient.api;

public enum RouteTarget {
    /**
     * 去向缺省zone
     */
    DEFAUTL_ZONE,

    /**
     * 根据路由规则去zone
     */
    RULE,

    /**
     * 去当前zone
     */
    CURR_ZONE
}
