/*
 * Stand-in for the RPC framework's provider config (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.config;

import java.util.ArrayList;
import java.util.List;

/**
 * An exported service: its servers and service object.
 */
public class ProviderConfig<T> extends AbstractInterfaceConfig<T, ProviderConfig<T>> {

    private List<ServerConfig>   server   = new ArrayList<ServerConfig>();

    private boolean              register = true;

    private T                    ref;

    public List<ServerConfig> getServer() {
        return server;
    }

    public ProviderConfig<T> setServer(List<ServerConfig> server) {
        this.server = server;
        return this;
    }

    public boolean isRegister() {
        return register;
    }

    public T getRef() {
        return ref;
    }

    public ProviderConfig<T> setRef(T ref) {
        this.ref = ref;
        return this;
    }
}
