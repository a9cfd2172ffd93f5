/*
 * Holds one resource's fault-inject items; the matcher looks rules up by map key and does not read
 * the resource or trafficType fields here.
 */
package com.alipay.sofa.rpc.servcegovern.faultinject.model;

import java.util.List;

public class FaultInjectRule {

    /**
     * 资源点
     */
    private String                resource;
    /**
     * 流量类型，入口流量或出口流量
     */
    private String                trafficType;
    /**
     * 故障注入规则
     */
    private List<FaultInjectRuleItem> faultInjectRuleItems;

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Kept as text; the filter decides direction from the call context, not from this value.
     */
    public String getTrafficType() {
        return trafficType;
    }

    public void setTrafficType(String trafficType) {
        this.trafficType = trafficType;
    }

    /**
     * Order matters: the matcher returns the first item whose traffic conditions match, and a null
     * or empty list matches nothing.
     */
    public List<FaultInjectRuleItem> getFaultInjectRuleItems() {
        return faultInjectRuleItems;
    }

    public void setFaultInjectRuleItems(List<FaultInjectRuleItem> faultInjectRuleItems) {
        this.faultInjectRuleItems = faultInjectRuleItems;
    }

    @Override
    public String toString() {
        return "FaultInjectRule{" + "resource='" + resource + '\'' + ", trafficType='" + trafficType
                + '\'' + ", faultInjectItems=" + faultInjectRuleItems + '}';
    }
}
