/*
 * Mutable holder that the batch handler's merge calls fill in, and whose value the batch
 * interceptor returns.
 */
package com.alipay.zoneclient.zoneapi;

/**
 * 批量返回值
 */
public class ZoneBatchResult {
    private Object resultValue;

    public Object getResultValue() {
        return resultValue;
    }

    public void setResultValue(Object resultValue) {
        this.resultValue = resultValue;
    }
}
