/*
 * Pairs one circuit-breaker rule with one MetricCollector per rule item, built once in the
 * constructor in the order the rule lists its items. A new context therefore always brings fresh
 * collectors, which is how a rule change discards collected metrics.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRuleItem;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.BadRequestException;

public class CircuitBreakerContext {

    private final CircuitBreakerRule circuitBreakerRule;

    private final List<MetricCollector> metricCollectors;

    public CircuitBreakerContext(CircuitBreakerRule circuitBreakerRule) {
        // A null rule is refused with a JAX-RS BadRequestException instead of building an empty
        // context.
        if (circuitBreakerRule == null) {
            throw new BadRequestException("circuitBreakerRule or metricCollector is null");
        }
        this.circuitBreakerRule = circuitBreakerRule;
        metricCollectors = getMetricCollectors(circuitBreakerRule);
    }

    private List<MetricCollector> getMetricCollectors(CircuitBreakerRule rule) {
        List<MetricCollector> metricCollectors = new ArrayList<>();
        for (CircuitBreakerRuleItem ruleItem : rule.getCircuitBreakerRuleItems()) {
            MetricCollector metricCollector = new MetricCollector(ruleItem);
            metricCollectors.add(metricCollector);
        }
        return metricCollectors;
    }

    public CircuitBreakerRule getCircuitBreakerRule() {
        return circuitBreakerRule;
    }

    /**
     * Returns the internal list itself. startCommand and endCommand read it on every request, and
     * the filtered copies they make leave it unchanged.
     */
    public List<MetricCollector> getMetricCollectors() {
        return metricCollectors;
    }
}
