/*
 * Stand-in for the RPC framework's provider address (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One provider address: host, port, the URL it came from and its registered (static) attributes.
 */
public class ProviderInfo {

    private String                    host;

    private int                       port;

    private String                    originUrl;

    private final Map<String, String> staticAttrs  = new ConcurrentHashMap<String, String>();

    public ProviderInfo(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** The registered attribute. */
    public String getAttr(String key) {
        return staticAttrs.get(key);
    }

    public String getStaticAttr(String key) {
        return staticAttrs.get(key);
    }

    public ProviderInfo setStaticAttr(String key, String value) {
        if (value == null) {
            staticAttrs.remove(key);
        } else {
            staticAttrs.put(key, value);
        }
        return this;
    }

    public Map<String, String> getStaticAttrs() {
        return staticAttrs;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getOriginUrl() {
        return originUrl;
    }

    public void setOriginUrl(String originUrl) {
        this.originUrl = originUrl;
    }

    @Override
    public String toString() {
        return originUrl != null ? originUrl : host + ":" + port;
    }
}
