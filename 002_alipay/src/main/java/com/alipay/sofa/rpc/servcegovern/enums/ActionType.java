/*
 * Maps a rule's action text to a constant; only REJECT makes the fault-inject filter inject a
 * fault.
 */
package com.alipay.sofa.rpc.servcegovern.enums;

/**
 * 动作类型
 */
public enum ActionType {
    /**
     * 请求拒绝
     */
    REJECT("REJECT"),
    /**
     * 不做任何操作
     */
    NONE("NONE"),
    /**
     * 请求放行
     */
    PASS("PASS");

    private String code;

    ActionType(String code) {
        this.code = code;
    }

    /**
     * Compares case-insensitively, so "pass" gives PASS; null or unknown text returns null.
     */
    public static ActionType valueOfCode(String type) {
        if (REJECT.code.equalsIgnoreCase(type)) {
            return REJECT;
        }
        if (NONE.code.equalsIgnoreCase(type)) {
            return NONE;
        }
        if (PASS.code.equalsIgnoreCase(type)) {
            return PASS;
        }
        return null;
    }
}
