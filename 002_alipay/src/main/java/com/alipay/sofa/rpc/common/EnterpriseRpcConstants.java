package com.alipay.sofa.rpc.common;

/**
 * enterprise rpc constants
 *
 *
 */
public class EnterpriseRpcConstants {

    /**
     * gateway group
     */
    public static final String ADDRESS_GATEWAY_GROUP          = "gateway";

    /**
     * hybridcloud active switch.
     */
    public static final String HYBRIDCLOUD_ROUTER_ENABLE = "hybridcloud.router.enable";
}
