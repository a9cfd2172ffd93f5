/*
 * Names the two fault kinds: ABORT can reject the call with an error, and DELAY can pause it
 * before forwarding.
 */
package com.alipay.sofa.rpc.servcegovern.faultinject.model;

public enum FaultInjectRuleItemType {
    /**
     * 拒绝
     */
    ABORT("ABORT"),
    /**
     * 延迟
     */
    DELAY("DELAY");

    private String code;

    FaultInjectRuleItemType(String code) {
        this.code = code;
    }

    /**
     * Case-insensitive; null or other text returns null.
     */
    public static FaultInjectRuleItemType valueOfCode(String type) {
        if (ABORT.code.equalsIgnoreCase(type)) {
            return ABORT;
        }
        if (DELAY.code.equalsIgnoreCase(type)) {
            return DELAY;
        }
        return null;
    }
}
