/*
 * The results that ResteasyUtil.checkResteasyVersion can return; UNKNOWN also covers a missing
 * library.
 */
package com.alipay.sofa.rpc.server.util;

public enum ResteasyVersion {
    /**
     * 3.x版本
     */
    RESTEASY_3,
    /**
     * 4.0以上
     */
    RESTEASY_4,
    /**
     * 未知或未引用
     */
    UNKNOWN

}
