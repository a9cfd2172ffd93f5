/*
 * Names the application, service and method of an RPC call. It adds these three fields to
 * BaseInvokerContext through plain getters and setters with no validation.
 */
package com.alipay.zoneclient.zoneapi.support;

/**
 * rpc服务调用context对象
 */
public class RpcServiceInvokerContext extends BaseInvokerContext{

    /**  应用名*/
    private String app;
    
    /**  服务名*/
    private String service;
    
    /**  服务方法*/
    private String method;
    

    public String getApp() {
        return app;
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    
}
