/*
 * Stand-in for the RPC framework's auth rule group (the framework itself can't be had); a plain version written from this project's callers.
 * Gson fills its fields from the rule's JSON.
 */
package com.alipay.sofa.rpc.auth;

import java.util.List;

/**
 * The auth rules of a service or an app: their type (BLACKLIST or WHITELIST) and the rules.
 */
public class AuthRuleGroup {

    private boolean        enabled;

    private String         type;

    private List<AuthRule> rules;

    public boolean enable() {
        return enabled;
    }

    public String getType() {
        return type;
    }

    public List<AuthRule> getRules() {
        return rules;
    }
}
