/*
 * One-letter values that MetricCollector appends to rule ids: o for online-only, t for test-only,
 * a otherwise.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

public enum TrafficConditionTypeEnum {

    T("t"),
    O("o"),
    A("a");

    private String value;

    TrafficConditionTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
