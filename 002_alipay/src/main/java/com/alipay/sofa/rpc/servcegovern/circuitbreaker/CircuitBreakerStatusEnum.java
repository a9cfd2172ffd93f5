package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

/**
 * The filter rejects calls only when the status is OPEN.
 */
public enum CircuitBreakerStatusEnum {
    // 关闭
    CLOSE,
    // 开启
    OPEN,
    // 半开
    HALFOPEN
}
