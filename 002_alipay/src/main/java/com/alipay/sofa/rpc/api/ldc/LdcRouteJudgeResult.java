/*
 * Holds the outcome of a route judgement: a success flag, false by default, and a route id that
 * stays null unless set.
 */
package com.alipay.sofa.rpc.api.ldc;

public class LdcRouteJudgeResult {

    private boolean success;

    private String  routeId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }
}
