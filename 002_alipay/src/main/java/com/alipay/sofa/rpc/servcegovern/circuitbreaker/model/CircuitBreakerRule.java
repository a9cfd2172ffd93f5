/*
 * Binds a resource name to the ordered list of CircuitBreakerRuleItem entries that apply to it,
 * and sits between CircuitBreakerAppRule and the items in the rule tree. Setters return this for
 * chaining. Equality and hashing use both fields, so lists holding the same items in a different
 * order make two rules unequal.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.google.common.base.Objects;

import java.util.List;

public class CircuitBreakerRule {
    private String resource;
    /**
     * The setter stores the caller's list reference as is, so later changes to that list show up
     * in this rule, its equals result and its hashCode.
     */
    private List<CircuitBreakerRuleItem> circuitBreakerRuleItems;

    public String getResource() {
        return resource;
    }

    public CircuitBreakerRule setResource(String resource) {
        this.resource = resource;
        return this;
    }

    public List<CircuitBreakerRuleItem> getCircuitBreakerRuleItems() {
        return circuitBreakerRuleItems;
    }

    public CircuitBreakerRule setCircuitBreakerRuleItems(List<CircuitBreakerRuleItem> circuitBreakerRuleItems) {
        this.circuitBreakerRuleItems = circuitBreakerRuleItems;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        CircuitBreakerRule that = (CircuitBreakerRule) object;
        return Objects.equal(resource, that.resource) &&
                Objects.equal(circuitBreakerRuleItems, that.circuitBreakerRuleItems);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(resource, circuitBreakerRuleItems);
    }

    @Override
    public String toString() {
        return "CircuitBreakerRule{" +
                "resource=" + resource +
                ", circuitBreakerRuleItems=" + circuitBreakerRuleItems +
                '}';
    }
}
