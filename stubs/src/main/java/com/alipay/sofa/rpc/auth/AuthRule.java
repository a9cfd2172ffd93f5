/*
 * Stand-in for the RPC framework's auth rule (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.auth;

import java.util.List;

/**
 * One auth rule: its mode (OBSERVER or REJECT) and the items that must all match. Bean fields and
 * setters, so JSON fills it.
 */
public class AuthRule {

    private boolean            enabled;

    private String             mode;

    private List<AuthRuleItem> ruleItems;

    public boolean enable() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public List<AuthRuleItem> getRuleItems() {
        return ruleItems;
    }

    public void setRuleItems(List<AuthRuleItem> ruleItems) {
        this.ruleItems = ruleItems;
    }
}
