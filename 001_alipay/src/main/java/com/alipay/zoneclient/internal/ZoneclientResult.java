/*
 * Holds one lookup outcome, a flag marking whether it is final plus an arbitrary extra object, set
 * and read through plain accessors.
 */
package com.alipay.zoneclient.internal;

/**
 * Zoneclient查询结果
 * 
 */
public class ZoneclientResult {

    /** 是否最终结果 */
    private boolean result;

    /** 其他结果 */
    private Object  otherResultObject;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public Object getOtherResultObject() {
        return otherResultObject;
    }

    public void setOtherResultObject(Object otherResultObject) {
        this.otherResultObject = otherResultObject;
    }

}
