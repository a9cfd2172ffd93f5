/*
 * One fault-inject rule: what kind of fault, how often and how long, which traffic it applies to,
 * and what action to take.
 */
package com.alipay.sofa.rpc.servcegovern.faultinject.model;

import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;

import java.util.List;

public class FaultInjectRuleItem {

    /**
     * resource 下的具体规则类型：
     * ABORT 故障注入规则-拒绝
     * DELAY 故障注入规则-延迟
     */
    private String ruleType;
    /**
     * 规则配置
     */
    private FaultInjectConfig                     configs;
    /**
     * 流量特征
     */
    private List<BaseCondition> trafficConditions;
    /**
     * 动作，REJECT 表示触发故障；PASS、NONE 表示放行
     */
    private Action action;

    /**
     * Parsed case-insensitively by FaultInjectRuleItemType; any other value makes the filter
     * forward the call unchanged.
     */
    public String getRuleType() {
        return ruleType;
    }

    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    /**
     * The filter reads the percentage from this for every matched item with a known type and a
     * recognised action.
     */
    public FaultInjectConfig getConfigs() {
        return configs;
    }

    public void setConfigs(FaultInjectConfig configs) {
        this.configs = configs;
    }

    /**
     * Handed to TrafficConditionUtils.isMatched together with the request and traffic direction.
     */
    public List<BaseCondition> getTrafficConditions() {
        return trafficConditions;
    }

    public void setTrafficConditions(List<BaseCondition> trafficConditions) {
        this.trafficConditions = trafficConditions;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    @Override
    public String toString() {
        return "FaultInjectRuleItem{" + "ruleType='" + ruleType + '\'' + ", configs=" + configs
                + ", trafficConditions=" + trafficConditions + ", action=" + action + '}';
    }
}
