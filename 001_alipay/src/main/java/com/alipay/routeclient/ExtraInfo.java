/*
 * Groups optional routing extras into one bean: flow rule groups, disaster rules, elastic info,
 * disaster info and CityIdcInfo data. It has plain getters and setters, and its lists are stored
 * and returned by the same reference.
 */
package com.alipay.routeclient;

import com.alipay.zoneclient.internal.disaster.DisasterInfo;

import java.util.List;

public class ExtraInfo {
    /**
     * No constructor sets anything, so each field stays null until its setter is called, and
     * callers must handle the parts that are missing.
     */
    private List<FlowRuleGroup> groups;
    private List<DrRuleInfo> drRule;
    private ElasticInfo elasticInfo;
    private DisasterInfo disasterInfo;
    private List<CityIdcInfo> ldc;


    public List<FlowRuleGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<FlowRuleGroup> groups) {
        this.groups = groups;
    }

    public List<DrRuleInfo> getDrRule() {
        return drRule;
    }

    public void setDrRule(List<DrRuleInfo> drRule) {
        this.drRule = drRule;
    }

    public ElasticInfo getElasticInfo() {
        return elasticInfo;
    }

    public void setElasticInfo(ElasticInfo elasticInfo) {
        this.elasticInfo = elasticInfo;
    }

    public DisasterInfo getDisasterInfo() {
        return disasterInfo;
    }

    public void setDisasterInfo(DisasterInfo disasterInfo) {
        this.disasterInfo = disasterInfo;
    }

    public List<CityIdcInfo> getLdc() {
        return ldc;
    }

    public void setLdc(List<CityIdcInfo> ldc) {
        this.ldc = ldc;
    }

}
