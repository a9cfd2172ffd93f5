/*
 * Elastic leaf status, keyed by the one-character code in the first position of a rule leaf: "2"
 * VALID, "1" PRESS, "0" INVALID.
 */
package com.alipay.zoneclient.internal.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * 按条件弹性状态
 */
public enum ElasticSubRuleStatusEnum {
    /** 生效*/
    VALID("2"),

    /** 压测*/
    PRESS("1"),

    /** 关闭*/
    INVALID("0");

    private String                           value;

    private static Map<String, ElasticSubRuleStatusEnum> map = new HashMap<String, ElasticSubRuleStatusEnum>();

    static {
        for (ElasticSubRuleStatusEnum status : ElasticSubRuleStatusEnum.values()) {
            map.put(status.getValue(), status);
        }
    }

    private ElasticSubRuleStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Looks the code up in the map filled once from values() in the static block; any other code
     * returns null.
     */
    public static ElasticSubRuleStatusEnum getStatusByValue(String value) {
        return map.get(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
