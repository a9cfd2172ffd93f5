/*
 * Parameter keys that let interface configs override Consul tag and service-id naming, plus a
 * sentinel tag value.
 */
package com.alipay.sofa.rpc.registry.consul;

public class EnterpriseConsulConstants {
    public static final String CONSUL_SERVICE_TAG_NAME_KEY = "consulServiceTagName";
    public static final String CONSUL_SERVICE_ID_KEY = "consulServiceId";
    public static final String CONSUL_SERVICE_TAG_NULL_KEY = "${CONSUL_NULL_TAG}";

}
