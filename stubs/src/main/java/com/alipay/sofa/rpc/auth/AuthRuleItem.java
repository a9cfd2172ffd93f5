/*
 * Stand-in for the RPC framework's auth rule item (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.auth;

/**
 * One condition of an auth rule: the field of type SYSTEM (a tracer tag) or custom (a request
 * prop), the operation and the value. Bean fields and setters, so JSON fills it.
 */
public class AuthRuleItem {

    private String type;

    private String field;

    private String operation;

    private String value;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
