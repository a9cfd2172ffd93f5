/*
 * Mutable settings holder for the RPC client; each setter stores its argument as given, and crypto
 * and pubKey can be set but not read back through this class.
 */
package com.alipay.mobilegw.rpcclient;

import java.util.Map;
import java.util.UUID;

/**
 * RPC客户端的配置：网关地址、签名设置、语言、附加header以及加密设置
 */
public class RpcConfig {
    private String gatewayURL;
    private String appKey;
    private String appSecret;
    private String language;
    /**
     * Stored by reference through setHeaders, so later changes the caller makes to that map are
     * seen here.
     */
    private Map<String, String> headers;
    private String crypto;
    private String pubKey;
    /** 设备标识，每个配置一个 */
    private final String did = UUID.randomUUID().toString();

    public String getGatewayURL() {
        return gatewayURL;
    }

    public void setGatewayURL(String gatewayURL) {
        this.gatewayURL = gatewayURL;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setCrypto(String crypto) {
        this.crypto = crypto;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    /**
     * Generated once when the config is constructed and final, so it stays the same for this
     * config's whole life and differs between configs.
     */
    public String getDid() {
        return did;
    }
}
