/*
 * Mutable holder of two elastic-routing flags, both false unless set by the two-argument
 * constructor or the setters.
 */
package com.alipay.zoneclient.internal;

public class BizElastic {
    /**
     * 是否支持flex
     */
    private boolean isElastic = false;
    /**
     * 是否只强制走默认eid弹元，默认为false
     */
    private boolean isUseDefaultEid = false;

    /**
     * Leaves both flags at their false field defaults.
     */
    public BizElastic() {
    }

    public BizElastic(boolean isElastic, boolean isUseDefaultEid) {
        this.isElastic = isElastic;
        this.isUseDefaultEid = isUseDefaultEid;
    }

    public boolean isElastic() {
        return isElastic;
    }

    public void setElastic(boolean elastic) {
        this.isElastic = elastic;
    }

    public boolean isUseDefaultEid() {
        return isUseDefaultEid;
    }

    public void setUseDefaultEid(boolean useDefaultEid) {
        this.isUseDefaultEid = useDefaultEid;
    }
}
