package com.alipay.routeclient.api;

import com.alipay.routeclient.FlowRule;

/**
 * Receives a single updated flow rule rather than the whole list.
 */
public interface ZoneRuleUpdateCallback {

    /**
     * Callback on a zone rule update.
     * 
     * @param flowRule the updated flow rule
     */
    void callback(FlowRule flowRule);

}
