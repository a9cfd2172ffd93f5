/*
 * Error codes for governance failures; all three are 502, so a caller cannot tell them apart by
 * code alone.
 */
package com.alipay.sofa.rpc.servcegovern.exception;

public class ServiceGovExceptionCode {

    /**
     * 服务降级 错误码
     */
    public static final int DowngradeCode        = 502;
    /**
     * 服务熔断 错误码
     */
    public static final int CircuitBreakerCode   = 502;
    /**
     * 故障注入 错误码
     */
    public static final int FaultInjectCode = 502;

}
