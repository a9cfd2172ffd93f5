/*
 * Stand-in for the registry client's registration base (it can't be had): an in-JVM publish/subscribe written from this project's callers.
 */
package com.alipay.sofa.registry.client.api.registration;

/**
 * A data id and the group it lives in.
 */
public abstract class BaseRegistration {

    private final String dataId;

    private String       group = "DEFAULT_GROUP";

    protected BaseRegistration(String dataId) {
        this.dataId = dataId;
    }

    public String getDataId() {
        return dataId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
