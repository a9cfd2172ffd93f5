/*
 * String constants for LDC routing: a publish-all marker, the shared cluster key, the environment
 * property name and the zone attribute.
 */
package com.alipay.sofa.rpc.common;

/**
 * LDC路由常用的常量
 */
public class LdcRouteConstants {
    public static final String PublishAll     = "all";

    /**
     * Shared 集群message key
     */
    public static final String ANT_CLOUD      = "shared";

    public static final String ENV_NAME       = "com.alipay.env";

    public static final String ATTR_ZONE      = "zone";
}
