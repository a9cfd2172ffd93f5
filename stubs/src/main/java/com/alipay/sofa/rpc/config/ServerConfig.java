/*
 * Stand-in for the RPC framework's server config (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.config;

/**
 * A server a provider is exported on.
 */
public class ServerConfig {

    private String protocol = "bolt";

    private String host;

    private int    port;

    public String getProtocol() {
        return protocol;
    }

    public ServerConfig setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getHost() {
        return host;
    }

    public ServerConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public ServerConfig setPort(int port) {
        this.port = port;
        return this;
    }
}
