/*
 * A key and value pair with value equality over both fields, compared in a null-tolerant way. The
 * no-argument constructor leaves both fields null.
 */
package com.alipay.sofa.rpc.servcegovern.model;

import com.google.common.base.Objects;

/**
 * 键值对，用于动作的扩展参数和治理事件日志
 *
 */
public class KVPair {

    private String key;

    private String value;

    public KVPair() {
    }

    /**
     * Both fields are set only here and have no setters, so a pair built this way cannot be
     * changed afterwards.
     */
    public KVPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {return true;}
        if (object == null || getClass() != object.getClass()) {return false;}
        KVPair kvPair = (KVPair) object;
        return Objects.equal(key, kvPair.key) &&
                Objects.equal(value, kvPair.value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key, value);
    }

    /**
     * The event log joins pairs with ";", giving e.g. "traceId=abc;action=REJECT".
     */
    @Override
    public String toString() {
        // A null key or value prints as the text null, so new KVPair("k", null) gives "k=null".
        return key + "=" + value;
    }
}
