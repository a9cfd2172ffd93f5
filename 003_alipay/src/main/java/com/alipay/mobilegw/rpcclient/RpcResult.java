/*
 * Plain mutable bean; resultStatus is a primitive, so it reads 0 rather than null until
 * setResultStatus is called, and result is untyped, so callers cast it to what they expect.
 */
package com.alipay.mobilegw.rpcclient;

/**
 * 网关返回的结果：状态码（1000为成功）、memo、tips以及业务结果
 */
public class RpcResult {
    private int resultStatus;
    private String memo;
    private String tips;
    private Object result;

    public int getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(int resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
