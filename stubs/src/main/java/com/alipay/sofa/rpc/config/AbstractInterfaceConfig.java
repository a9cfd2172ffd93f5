/*
 * Stand-in for the RPC framework's interface config base (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What providers and consumers share: interface, unique id, application and parameters.
 */
public abstract class AbstractInterfaceConfig<T, S extends AbstractInterfaceConfig> {

    protected String                    interfaceId;

    protected String                    uniqueId    = "";

    protected ApplicationConfig         application = new ApplicationConfig();

    protected final Map<String, String> parameters  = new ConcurrentHashMap<String, String>();

    public String getInterfaceId() {
        return interfaceId;
    }

    public S setInterfaceId(String interfaceId) {
        this.interfaceId = interfaceId;
        return (S) this;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public ApplicationConfig getApplication() {
        return application;
    }

    public S setApplication(ApplicationConfig application) {
        this.application = application;
        return (S) this;
    }

    public String getAppName() {
        return application == null ? null : application.getAppName();
    }

    public String getParameter(String key) {
        return parameters.get(key);
    }

    public S setParameter(String key, String value) {
        if (value == null) {
            parameters.remove(key);
        } else {
            parameters.put(key, value);
        }
        return (S) this;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
