/*
 * Holds the fields of one authentication log record, filled through chained setters that each
 * return this, so a caller can build a whole record in one expression before writing it out. Most
 * fields are strings, while token, verifiedRpcConsumerApp and refRules are typed Object and keep
 * whatever value the caller passes. Only mode can be read back, through getMode.
 */
package com.alipay.sofa.rpc.model.provider;

/**
 * 鉴权日志的内容，以 JSON 输出
 *
 */
public class AuthLogModel {

    private String serviceInfo;

    private String mode;

    private String interfaceName;

    private String logicResult;

    private String verifiedConsumerApp;

    private String methodName;

    private String providerApp;

    private String type;

    private String result;

    private String consumerApp;

    private String consumerIp;

    private String providerIp;

    /**
     * Typed Object, so the caller's value is stored as it is, with no conversion to a string here.
     */
    private Object token;

    private Object verifiedRpcConsumerApp;

    private Object refRules;

    /**
     * This is the only getter, so mode is the one field a caller can inspect after the record is
     * filled.
     */
    public String getMode() {
        return mode;
    }

    /**
     * Each setter stores its argument as given, with no null or empty check, and returns this so
     * that calls can be chained.
     */
    public AuthLogModel setServiceInfo(String serviceInfo) {
        this.serviceInfo = serviceInfo;
        return this;
    }

    public AuthLogModel setMode(String mode) {
        this.mode = mode;
        return this;
    }

    public AuthLogModel setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
        return this;
    }

    public AuthLogModel setLogicResult(String logicResult) {
        this.logicResult = logicResult;
        return this;
    }

    public AuthLogModel setVerifiedConsumerApp(String verifiedConsumerApp) {
        this.verifiedConsumerApp = verifiedConsumerApp;
        return this;
    }

    public AuthLogModel setMethodName(String methodName) {
        this.methodName = methodName;
        return this;
    }

    public AuthLogModel setProviderApp(String providerApp) {
        this.providerApp = providerApp;
        return this;
    }

    public AuthLogModel setType(String type) {
        this.type = type;
        return this;
    }

    public AuthLogModel setResult(String result) {
        this.result = result;
        return this;
    }

    public AuthLogModel setConsumerApp(String consumerApp) {
        this.consumerApp = consumerApp;
        return this;
    }

    public AuthLogModel setConsumerIp(String consumerIp) {
        this.consumerIp = consumerIp;
        return this;
    }

    public AuthLogModel setProviderIp(String providerIp) {
        this.providerIp = providerIp;
        return this;
    }

    /**
     * The token object is kept by reference, so later changes to that object show up in this
     * record.
     */
    public AuthLogModel setToken(Object token) {
        this.token = token;
        return this;
    }

    public AuthLogModel setVerifiedRpcConsumerApp(Object verifiedRpcConsumerApp) {
        this.verifiedRpcConsumerApp = verifiedRpcConsumerApp;
        return this;
    }

    public AuthLogModel setRefRules(Object refRules) {
        this.refRules = refRules;
        return this;
    }
}
