/*
 * Stand-in for the RPC framework's registry config (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.config;

/**
 * A registry a service is published to or subscribed from.
 */
public class RegistryConfig {

    private String  protocol;

    private boolean register = true;

    public String getProtocol() {
        return protocol;
    }

    public RegistryConfig setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public boolean isRegister() {
        return register;
    }

    public RegistryConfig setRegister(boolean register) {
        this.register = register;
        return this;
    }
}
