/*
 * Stand-in for the RPC framework's auth rule group (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.auth;

import java.util.List;

/**
 * The auth rules of a service or an app: their type (BLACKLIST or WHITELIST) and the rules. Bean
 * fields and setters, so JSON fills it.
 */
public class AuthRuleGroup {

    private boolean        enabled;

    private String         type;

    private List<AuthRule> rules;

    public boolean enable() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<AuthRule> getRules() {
        return rules;
    }

    public void setRules(List<AuthRule> rules) {
        this.rules = rules;
    }
}
