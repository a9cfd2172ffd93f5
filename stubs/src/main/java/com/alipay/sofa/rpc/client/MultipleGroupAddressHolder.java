/*
 * Stand-in for the RPC framework's multi-group address holder (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Address holder that also finds providers by their "datacenter" or "region" static attribute.
 */
public class MultipleGroupAddressHolder extends AddressHolder {

    public List<ProviderInfo> getProviderInfosByDataCenter(String dataCenter) {
        return byStaticAttr("datacenter", dataCenter);
    }

    public List<ProviderInfo> getProviderInfosByRegion(String region) {
        return byStaticAttr("region", region);
    }

    private List<ProviderInfo> byStaticAttr(String key, String value) {
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        for (ProviderGroup group : providerGroups) {
            for (ProviderInfo providerInfo : group.getProviderInfos()) {
                if (value != null && value.equals(providerInfo.getStaticAttr(key))) {
                    result.add(providerInfo);
                }
            }
        }
        return result;
    }
}
