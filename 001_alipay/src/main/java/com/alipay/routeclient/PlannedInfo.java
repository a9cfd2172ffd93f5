/*
 * Holds the ElasticUidPlan entries that make up the planned switch at one moment; the list is null
 * until set.
 */
package com.alipay.routeclient;

import java.util.List;

/**
 * 某一时刻计划切换信息
 *
 */
public class PlannedInfo {

    private List<ElasticUidPlan> elasticUidPlan;

    public List<ElasticUidPlan> getElasticUidPlan() {
        return elasticUidPlan;
    }

    public void setElasticUidPlan(List<ElasticUidPlan> elasticUidPlan) {
        this.elasticUidPlan = elasticUidPlan;
    }
}
