/*
 * Carries the outcome of a circuit-breaker command back to its caller: the breaker status paired
 * with the MetricCollector the command used. It can be filled through the two-argument
 * constructor, or through the no-argument constructor followed by the setters. Unlike the fluent
 * setters of the rule models, these setters return void and cannot be chained.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerStatusEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;
import com.google.common.base.Objects;

public class CircuitBreakerCommandResult {
    private CircuitBreakerStatusEnum circuitBreakerStatus;
    private MetricCollector metricCollector;

    public CircuitBreakerCommandResult() {

    }

    public CircuitBreakerCommandResult(CircuitBreakerStatusEnum circuitBreakerStatus, MetricCollector metricCollector) {
        this.circuitBreakerStatus = circuitBreakerStatus;
        this.metricCollector = metricCollector;
    }

    public CircuitBreakerStatusEnum getCircuitBreakerStatus() {
        return circuitBreakerStatus;
    }

    public void setCircuitBreakerStatus(CircuitBreakerStatusEnum circuitBreakerStatus) {
        this.circuitBreakerStatus = circuitBreakerStatus;
    }

    public MetricCollector getMetricCollector() {
        return metricCollector;
    }

    public void setMetricCollector(MetricCollector metricCollector) {
        this.metricCollector = metricCollector;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CircuitBreakerCommandResult that = (CircuitBreakerCommandResult) o;
        // The status is an enum, so == compares it exactly. The collector is matched through its
        // own equals, which is reference identity unless MetricCollector overrides it, and so
        // decides whether two results with equal status are equal.
        return circuitBreakerStatus == that.circuitBreakerStatus &&
                Objects.equal(metricCollector, that.metricCollector);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(circuitBreakerStatus, metricCollector);
    }

    @Override
    public String toString() {
        return "CircuitBreakerCommandResult{" +
                "circuitBreakerStatus=" + circuitBreakerStatus +
                ", metricCollector=" + metricCollector +
                '}';
    }
}
