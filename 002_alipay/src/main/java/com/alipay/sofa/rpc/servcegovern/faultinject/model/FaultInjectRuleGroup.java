/*
 * Bundles an application's name with its fault-inject rules; a plain holder with getters, setters
 * and a toString that prints both fields.
 */
package com.alipay.sofa.rpc.servcegovern.faultinject.model;

import java.util.List;

public class FaultInjectRuleGroup {

    private String                appName;
    /**
     * 故障注入规则
     */
    private List<FaultInjectRule> faultInjectRules;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * May be null; toString then prints "null" for it.
     */
    public List<FaultInjectRule> getFaultInjectRules() {
        return faultInjectRules;
    }

    public void setFaultInjectRules(List<FaultInjectRule> faultInjectRules) {
        this.faultInjectRules = faultInjectRules;
    }

    @Override
    public String toString() {
        return "FaultInjectRuleGroup{" + "appName='" + appName + '\'' + ", faultInjectRules="
                + faultInjectRules + '}';
    }
}
