/*
 * Holds constant values for circuit-breaker code: a traffic-type name and two values, a rule count
 * of 1000, two suffixes and a wildcard service pattern.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

public class CircuitBreakerContants {

    public static final String TRAFFIC_TYPE = "trafficType";

    public static final String ONLINE = "online";

    public static final String TEST = "test";

    public static final int MAX_RULE_NUM = 1000;

    public static final String DEFAULT_SUFFIX = "DEFAULT";

    public static final String REST_SUFFIX = "REST";

    public static final String ALL_SERVICE = "*.*";
}
