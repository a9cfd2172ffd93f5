/*
 * Integer error codes for the same-city zone check, one each for null parameters, configuration
 * errors and query failures.
 */
package com.alipay.zoneclient.zoneapi;

/**
 * 异常码
 */
public final class ExceptionCode {   

    public static final int CHECKSAMECITYZONE_NULL = 40592000;//参数为空
    public static final int CHECKSAMECITYZONE_CONFIG_ERROR = 40592001;//配置错误
    public static final int CHECKSAMECITYZONE_QUERY_ERROR = 40592002;//查询异常

}
