/*
 * Describes one circuit-breaker rule item: a rule type string, the Action to take, a
 * CircuitBreakerConfig of thresholds, and a list of BaseCondition entries selecting the traffic it
 * applies to. All four fields are plain references set through chained setters. Equality and
 * hashing span all of them, so two items match only when their configs are equal and every
 * condition matches in list order.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.google.common.base.Objects;

import java.util.List;

public class CircuitBreakerRuleItem {
    private String ruleType;
    private Action action;
    /**
     * The field is named configs but holds one CircuitBreakerConfig. It is read and written
     * through getConfig and setConfig and printed as config= by toString, so a rename must keep
     * those three in step.
     */
    private CircuitBreakerConfig configs;
    private List<BaseCondition> trafficConditions;

    public String getRuleType() {
        return ruleType;
    }

    public CircuitBreakerRuleItem setRuleType(String ruleType) {
        this.ruleType = ruleType;
        return this;
    }

    public Action getAction() {
        return action;
    }

    public CircuitBreakerRuleItem setAction(Action action) {
        this.action = action;
        return this;
    }

    public CircuitBreakerConfig getConfig() {
        return configs;
    }

    public CircuitBreakerRuleItem setConfig(CircuitBreakerConfig configs) {
        this.configs = configs;
        return this;
    }

    public List<BaseCondition> getTrafficConditions() {
        return trafficConditions;
    }

    public CircuitBreakerRuleItem setTrafficConditions(List<BaseCondition> trafficConditions) {
        this.trafficConditions = trafficConditions;
        return this;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CircuitBreakerRuleItem that = (CircuitBreakerRuleItem) o;
        return Objects.equal(ruleType, that.ruleType) &&
                Objects.equal(action, that.action) &&
                Objects.equal(configs, that.configs) &&
                Objects.equal(trafficConditions, that.trafficConditions);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ruleType, action, configs, trafficConditions);
    }

    @Override
    public String toString() {
        return "CircuitBreakerRuleItem{" +
                "ruleType='" + ruleType + '\'' +
                ", action=" + action +
                ", config=" + configs +
                ", trafficConditions=" + trafficConditions +
                '}';
    }
}
