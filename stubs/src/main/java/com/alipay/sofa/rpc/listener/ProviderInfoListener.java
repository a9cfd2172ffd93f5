/*
 * Stand-in for the RPC framework's provider-list listener (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.listener;

import com.alipay.sofa.rpc.client.ProviderGroup;

import java.util.List;

/**
 * Told by a registry when a consumer's providers change.
 */
public interface ProviderInfoListener {

    void addProvider(ProviderGroup providerGroup);

    void removeProvider(ProviderGroup providerGroup);

    void updateProviders(ProviderGroup providerGroup);

    void updateAllProviders(List<ProviderGroup> providerGroups);
}
