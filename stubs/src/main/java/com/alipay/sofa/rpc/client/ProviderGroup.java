/*
 * Stand-in for the RPC framework's provider group (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of providers.
 */
public class ProviderGroup {

    private final String       name;

    private List<ProviderInfo> providerInfos;

    public ProviderGroup(String name) {
        this(name, new ArrayList<ProviderInfo>());
    }

    public ProviderGroup(String name, List<ProviderInfo> providerInfos) {
        this.name = name;
        this.providerInfos = providerInfos;
    }

    public String getName() {
        return name;
    }

    public List<ProviderInfo> getProviderInfos() {
        return providerInfos;
    }

    public void setProviderInfos(List<ProviderInfo> providerInfos) {
        this.providerInfos = providerInfos;
    }
}
