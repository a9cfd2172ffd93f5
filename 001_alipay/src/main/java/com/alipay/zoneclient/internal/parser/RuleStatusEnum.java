/*
 * Status of a DR rule leaf, looked up by the one-character code at the start of the leaf string:
 * "2" VALID, "1" PRESS, "0" INVALID.
 */
package com.alipay.zoneclient.internal.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * 按业务属性切流单元化状态
 */
public enum RuleStatusEnum {
    /** 生效*/
    VALID("2"),

    /** 压测*/
    PRESS("1"),

    /** 关闭*/
    INVALID("0");

    private String                           value;

    private static Map<String, RuleStatusEnum> map = new HashMap<String, RuleStatusEnum>();

    static {
        for (RuleStatusEnum status : RuleStatusEnum.values()) {
            map.put(status.getValue(), status);
        }
    }

    private RuleStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Reads the map filled from values() at class load. Unknown codes give null, which
     * RuleInfoTree.contains treats as no match.
     */
    public static RuleStatusEnum getStatusByValue(String value) {
        return map.get(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
