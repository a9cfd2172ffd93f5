/*
 * Two uid kinds, each carrying a Boolean that is true only for the elastic kind.
 */
package com.alipay.zoneclient.internal.disaster;

/**
 * uid类型, 值表示是否弹性uid
 */
public enum UidTypeEnum {

    /** 普通uid */
    NORMAL(false),
    /** 弹性uid */
    ELASTIC(true);

    private final Boolean value;

    UidTypeEnum(Boolean value) {
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }
}
