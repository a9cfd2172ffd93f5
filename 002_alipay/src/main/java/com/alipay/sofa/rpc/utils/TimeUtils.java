/*
 * Returns epoch time in whole seconds, truncating, e.g. 1999 ms gives 1.
 */
package com.alipay.sofa.rpc.utils;

public class TimeUtils {

    /**
     * 获取当前时间戳（秒）
     */
    public static long getCurrentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

}
