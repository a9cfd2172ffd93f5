/*
 * Stand-in for the RPC framework's address holder (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a consumer's provider groups.
 */
public class AddressHolder {

    protected final List<ProviderGroup> providerGroups = new CopyOnWriteArrayList<ProviderGroup>();

    /** The providers of the named group, or null when there is no such group. */
    public List<ProviderInfo> getProviderInfos(String groupName) {
        for (ProviderGroup group : providerGroups) {
            if (group.getName().equals(groupName)) {
                return group.getProviderInfos();
            }
        }
        return null;
    }

    /** The groups themselves (mutable). */
    public List<ProviderGroup> getProviderGroups() {
        return providerGroups;
    }
}
