/*
 * Event kinds passed to MetricCollector.report; AVGRTT has no case there.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics;

public enum MetricEnum {
    START,
    SUCCESS,
    ERROR,
    TIMEOUT,
    // avgrt
    AVGRTT
}
