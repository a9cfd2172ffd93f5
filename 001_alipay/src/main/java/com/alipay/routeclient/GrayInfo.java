/*
 * Plain holder that pairs a list of FlowRuleGroup objects with an ElasticInfo; both fields start
 * null and change only through the setters.
 */
package com.alipay.routeclient;

import java.util.List;

/**
 * 灰度信息
 *
 */
public class GrayInfo {

    private List<FlowRuleGroup> groups;
    private ElasticInfo elasticInfo;

    public List<FlowRuleGroup> getGroups() {
        return groups;
    }

    public void setGroups(List<FlowRuleGroup> groups) {
        this.groups = groups;
    }

    public ElasticInfo getElasticInfo() {
        return elasticInfo;
    }

    public void setElasticInfo(ElasticInfo elasticInfo) {
        this.elasticInfo = elasticInfo;
    }
}
