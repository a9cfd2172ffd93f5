/*
 * String names of rule condition operations; MetricCollector.isMatch compares against them
 * ignoring case, and any other value, REGEX included, matches nothing.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

public class CircuitBreakerOperation {

    //  属于
    public final static String IN          = "IN";
    //  不属于
    public final static String NOT_IN      = "NOT_IN";

    //  正则表达式
    public final static String REGEX       = "REGEX";
    //  不相等
    public final static String NOT_EQUAL   = "NOT_EQUAL";
    //  确定相等
    public final static String EQUAL = "EQUAL";

}
