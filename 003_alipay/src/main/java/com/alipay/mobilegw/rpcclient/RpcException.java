/*
 * Unchecked, so proxy calls can throw it without declaring it; it keeps the status, memo and tips
 * and joins them into the message, e.g. resultStatus=3001, memo=m, tips=t.
 */
package com.alipay.mobilegw.rpcclient;

/**
 * 网关返回非1000状态时抛出的异常
 */
public class RpcException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int resultStatus;
    private final String memo;
    private final String tips;

    public RpcException(int resultStatus, String memo, String tips) {
        super("resultStatus=" + resultStatus + ", memo=" + memo + ", tips=" + tips);
        this.resultStatus = resultStatus;
        this.memo = memo;
        this.tips = tips;
    }

    /**
     * Copies the three values out of the result at construction and does not keep the result; a
     * null result throws NullPointerException.
     */
    public RpcException(RpcResult rpcResult) {
        this(rpcResult.getResultStatus(), rpcResult.getMemo(), rpcResult.getTips());
    }

    public int getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getTips() {
        return tips;
    }
}
