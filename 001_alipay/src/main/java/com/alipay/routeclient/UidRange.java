/*
 * Inclusive integer range with boxed bounds; the one-argument constructor makes a range that holds
 * only that value.
 */
package com.alipay.routeclient;

public class UidRange {
    Integer uidMinValue;
    Integer uidMaxValue;

    public UidRange(Integer uid) {
        this.uidMaxValue = uid;
        this.uidMinValue = uid;
    }

    public UidRange(Integer uidMinValue, Integer uidMaxValue) {
        this.uidMinValue = uidMinValue;
        this.uidMaxValue = uidMaxValue;
    }

    public Boolean  inRange(Integer value) {
        // Both ends count, so 0~19 holds 0 and 19 but not 20; if min exceeds max nothing matches,
        // and a null bound or value throws on unboxing.
        return (value >= uidMinValue && value <= uidMaxValue);
    }

    public Integer getUidMinValue() {
        return uidMinValue;
    }

    public void setUidMinValue(Integer uidMinValue) {
        this.uidMinValue = uidMinValue;
    }

    public Integer getUidMaxValue() {
        return uidMaxValue;
    }

    public void setUidMaxValue(Integer uidMaxValue) {
        this.uidMaxValue = uidMaxValue;

    }
}
