/*
 * Stand-in for the RPC framework's auth rule item (the framework itself can't be had); a plain version written from this project's callers.
 * Gson fills its fields from the rule's JSON.
 */
package com.alipay.sofa.rpc.auth;

/**
 * One condition of an auth rule: the field of type SYSTEM (a tracer tag) or custom (a request
 * prop), the operation and the value.
 */
public class AuthRuleItem {

    private String type;

    private String field;

    private String operation;

    private String value;

    public String getType() {
        return type;
    }

    public String getField() {
        return field;
    }

    public String getOperation() {
        return operation;
    }

    public String getValue() {
        return value;
    }
}
