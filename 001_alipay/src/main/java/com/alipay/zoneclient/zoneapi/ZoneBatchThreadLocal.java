/*
 * Holds the zone name of the current per-zone batched call, one value per thread; the batch
 * interceptor sets and resets it, and the route parser reads it.
 */
package com.alipay.zoneclient.zoneapi;

/**
 * ZoneBatch线程变量
 *
 */
public class ZoneBatchThreadLocal {
    private static ThreadLocal<String> threadBatchZoneName = new ThreadLocal<String>();

    public static void setZone(String zoneName) {
        threadBatchZoneName.set(zoneName);
    }

    public static String getZone() {
        return threadBatchZoneName.get();
    }

    public static void reset() {
        threadBatchZoneName.remove();
    }
}
