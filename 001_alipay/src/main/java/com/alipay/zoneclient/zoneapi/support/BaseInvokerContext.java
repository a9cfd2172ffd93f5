/*
 * Base context for a service call that carries only the service type string, such as "RPC" in
 * ZoneDrmTest.
 */
package com.alipay.zoneclient.zoneapi.support;

/**
 * 服务调用context基类
 */
public class BaseInvokerContext {

    /**  服务类型, 如RPC*/
    private String serviceType;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }
}
