/*
 * Holds one application's circuit-breaker rules: an app name paired with a list of
 * CircuitBreakerRule, each of which nests its own rule items. Setters return this, so a rule tree
 * can be built in one chained expression. Equality and hashing cover both fields, so two app rules
 * match only when the names match and every nested rule compares equal in list order.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.google.common.base.Objects;

import java.util.List;

public class CircuitBreakerAppRule {
    private String appName;
    private List<CircuitBreakerRule> circuitBreakerRules;

    public String getAppName() {
        return appName;
    }

    public CircuitBreakerAppRule setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public List<CircuitBreakerRule> getCircuitBreakerRules() {
        return circuitBreakerRules;
    }

    public CircuitBreakerAppRule setCircuitBreakerRules(List<CircuitBreakerRule> circuitBreakerRules) {
        this.circuitBreakerRules = circuitBreakerRules;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        CircuitBreakerAppRule that = (CircuitBreakerAppRule) object;
        // Guava Objects.equal treats two nulls as equal, so fields that were never set compare
        // cleanly instead of throwing.
        return Objects.equal(appName, that.appName) &&
                Objects.equal(circuitBreakerRules, that.circuitBreakerRules);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(appName, circuitBreakerRules);
    }

    @Override
    public String toString() {
        return "CircuitBreakerAppRule{" +
                "appName='" + appName + '\'' +
                ", circuitBreakerRules=" + circuitBreakerRules +
                '}';
    }
}
