/*
 * Stand-in for the RPC framework's auth rule (the framework itself can't be had); a plain version written from this project's callers.
 * Gson fills its fields from the rule's JSON.
 */
package com.alipay.sofa.rpc.auth;

import java.util.List;

/**
 * One auth rule: its mode (OBSERVER or REJECT) and the items that must all match.
 */
public class AuthRule {

    private boolean            enabled;

    private String             mode;

    private List<AuthRuleItem> ruleItems;

    public boolean enable() {
        return enabled;
    }

    public String getMode() {
        return mode;
    }

    public List<AuthRuleItem> getRuleItems() {
        return ruleItems;
    }
}
