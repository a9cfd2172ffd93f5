package com.alipay.routeclient.api;

import com.alipay.routeclient.FlowRule;

import java.util.List;

/**
 * Receives the current flow rules as one list.
 */
public interface VipAddressCallback {

    /**
     * Callback with the current flow rules.
     * 
     * @param rules the flow rules
     */
    void callback(List<FlowRule> rules);
}
