/*
 * Bean for the route part of one decision rule.
 */
package com.alipay.zoneclient.internal.parser;

import java.util.Map;

/**
 * 决策规则中的路由信息: 类型(DR)和按流量类型(ONLINE/PRESS)、zone给出的容灾状态
 */
public class RouteInfo {

    private String                                 type;

    /**
     * The outer key is the traffic type and the inner key a zone name, mapping to that zone's DR
     * status; ZoneDrmTest's rule maps ONLINE RZ00A to RDR.
     */
    private Map<String, Map<String, DrStatusEnum>> details;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Map<String, DrStatusEnum>> getDetails() {
        return details;
    }

    public void setDetails(Map<String, Map<String, DrStatusEnum>> details) {
        this.details = details;
    }
}
