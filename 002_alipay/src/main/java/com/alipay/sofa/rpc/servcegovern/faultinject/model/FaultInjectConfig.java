/*
 * Holds the numbers for one rule item: the chance of a fault and the delay used by DELAY items.
 */
package com.alipay.sofa.rpc.servcegovern.faultinject.model;

public class FaultInjectConfig {

    /**
     * 触发概率，0~100
     */
    private int    faultPercent;
    /**
     * 固定延迟时间，单位：毫秒
     */
    private int fixedDelay;

    /**
     * The filter fires when a random 0 to 99 value is below this, so 25 fires on about a quarter
     * of calls.
     */
    public int getFaultPercent() {
        return faultPercent;
    }

    public void setFaultPercent(int faultPercent) {
        this.faultPercent = faultPercent;
    }

    /**
     * Milliseconds passed to TimeUnit sleep; zero or negative means no wait.
     */
    public int getFixedDelay() {
        return fixedDelay;
    }

    public void setFixedDelay(int fixedDelay) {
        this.fixedDelay = fixedDelay;
    }

    @Override
    public String toString() {
        return "FaultInjectConfig{" + "faultPercent=" + faultPercent + ", fixedDelay=" + fixedDelay
                + '}';
    }
}
