/*
 * Stand-in for the RPC framework's response (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.core.response;

/**
 * An RPC response: the service's return value or an error message.
 */
public class SofaResponse {

    private Object appResponse;

    private String errorMsg;

    public Object getAppResponse() {
        return appResponse;
    }

    public void setAppResponse(Object appResponse) {
        this.appResponse = appResponse;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /** True when the call failed in the framework (an error message is set). */
    public boolean isError() {
        return errorMsg != null;
    }
}
