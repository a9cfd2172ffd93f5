/*
 * Adds a mutable uid, null until set, to the generic-call context so that a generic invocation can
 * carry one.
 */
package com.alipay.sofa.rpc.api;

/**
 * 泛化调用上下文，带上单元化路由所用的 uid。
 */
public class AlipayGenericContext extends GenericContext {

    private String uid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
