/*
 * Stand-in for the RPC framework's application config (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.config;

/**
 * The application a service belongs to.
 */
public class ApplicationConfig {

    private String appName;

    public String getAppName() {
        return appName;
    }

    public ApplicationConfig setAppName(String appName) {
        this.appName = appName;
        return this;
    }
}
