/*
 * Groups the six integer settings that drive one circuit-breaker rule item: the metric window, the
 * minimum request volume, the error-percent and average-RT thresholds, the sleep window and the
 * RPC timeout. The code here only stores and compares them. No setter checks ranges, so every
 * field keeps whatever value it is given, including zero or negative numbers. Setters return this
 * so a config can be built by chaining, and a rule item reaches it through getConfig.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.google.common.base.Objects;

public class CircuitBreakerConfig {
    /**
     * Primitive ints default to 0, so any setting never assigned reads as 0 rather than null, and
     * callers cannot tell an unset value from an explicit zero.
     */
    private int totalMetricWindow;
    private int requestVolumeThreshold;
    private int errorPercentThreshold;
    private int sleepWindow;
    private int rpcTimeout;
    private int averageRtThreshold;

    public int getTotalMetricWindow() {
        return totalMetricWindow;
    }

    public CircuitBreakerConfig setTotalMetricWindow(int totalMetricWindow) {
        this.totalMetricWindow = totalMetricWindow;
        return this;
    }

    public int getRequestVolumeThreshold() {
        return requestVolumeThreshold;
    }

    public CircuitBreakerConfig setRequestVolumeThreshold(int requestVolumeThreshold) {
        this.requestVolumeThreshold = requestVolumeThreshold;
        return this;
    }

    public int getErrorPercentThreshold() {
        return errorPercentThreshold;
    }

    public CircuitBreakerConfig setErrorPercentThreshold(int errorPercentThreshold) {
        this.errorPercentThreshold = errorPercentThreshold;
        return this;
    }

    public int getSleepWindow() {
        return sleepWindow;
    }

    public CircuitBreakerConfig setSleepWindow(int sleepWindow) {
        this.sleepWindow = sleepWindow;
        return this;
    }

    public int getRpcTimeout() {
        return rpcTimeout;
    }

    public CircuitBreakerConfig setRpcTimeout(int rpcTimeout) {
        this.rpcTimeout = rpcTimeout;
        return this;
    }

    public int getAverageRtThreshold() {
        return averageRtThreshold;
    }

    public CircuitBreakerConfig setAverageRtThreshold(int averageRtThreshold) {
        this.averageRtThreshold = averageRtThreshold;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CircuitBreakerConfig that = (CircuitBreakerConfig) o;
        // All six fields take part. Changing a single one, for example errorPercentThreshold from
        // 50 to 60, makes two otherwise identical configs unequal and normally gives them
        // different hashCode values.
        return totalMetricWindow == that.totalMetricWindow &&
                requestVolumeThreshold == that.requestVolumeThreshold &&
                errorPercentThreshold == that.errorPercentThreshold &&
                sleepWindow == that.sleepWindow &&
                rpcTimeout == that.rpcTimeout &&
                averageRtThreshold == that.averageRtThreshold;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(totalMetricWindow, requestVolumeThreshold, errorPercentThreshold, sleepWindow, rpcTimeout, averageRtThreshold);
    }

    @Override
    public String toString() {
        return "CircuitBreakerConfig{" +
                "totalMetricWindow=" + totalMetricWindow +
                ", requestVolumeThreshold=" + requestVolumeThreshold +
                ", errorPercentThreshold=" + errorPercentThreshold +
                ", sleepWindow=" + sleepWindow +
                ", rpcTimeout=" + rpcTimeout +
                ", averageRtThreshold=" + averageRtThreshold +
                '}';
    }
}
