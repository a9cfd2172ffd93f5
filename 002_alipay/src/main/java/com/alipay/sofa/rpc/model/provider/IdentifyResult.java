/*
 * Holds the conclusion and the verified caller app name of one identity check. setStatus returns
 * this for chaining, but setAppName returns void, so the app name has to be set in a separate
 * statement.
 */
package com.alipay.sofa.rpc.model.provider;

/**
 * 身份校验结果：结论及校验出的调用方应用名
 *
 */
public class IdentifyResult {

    private IdentifyStatusEnum status;

    private String             appName;

    public IdentifyStatusEnum getStatus() {
        return status;
    }

    public IdentifyResult setStatus(IdentifyStatusEnum status) {
        this.status = status;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
