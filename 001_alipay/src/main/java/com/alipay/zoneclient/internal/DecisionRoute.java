/*
 * Mutable value object for smart-routing settings, holding an enable flag, a target zone and a
 * routing type string, all given together to the only constructor and changeable afterwards
 * through setters.
 */
package com.alipay.zoneclient.internal;

/**
 *
 * 智能路由配置
 *
 **/
public class DecisionRoute {
    /** 是否启用智能路由 */
    private boolean isDecisionRoute = false;
    /** 目标zone */
    private String targetZone;
    /** 智能路由类型 */
    private String drType;

    /**
     * No argument is checked, so targetZone and drType may be null.
     */
    public DecisionRoute(boolean isDecisionRoute, String targetZone, String drType) {
        super();
        this.isDecisionRoute = isDecisionRoute;
        this.targetZone = targetZone;
        this.drType = drType;
    }

    public boolean isDecisionRoute() {
        return isDecisionRoute;
    }

    public void setDecisionRoute(boolean isDecisionRoute) {
        this.isDecisionRoute = isDecisionRoute;
    }

    public String getTargetZone() {
        return targetZone;
    }

    public void setTargetZone(String targetZone) {
        this.targetZone = targetZone;
    }

    public String getDrType() {
        return drType;
    }

    public void setDrType(String drType) {
        this.drType = drType;
    }
}
