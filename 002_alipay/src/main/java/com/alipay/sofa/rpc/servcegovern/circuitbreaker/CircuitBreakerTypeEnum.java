/*
 * ERROR_RATIO and AVG_RT each carry a string value exposed through getValue.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

public enum CircuitBreakerTypeEnum {

    ERROR_RATIO("errorRatio"),
    AVG_RT("avgRT");

    private String value;

    CircuitBreakerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
