/*
 * Stores a uid and an eid per thread in two static ThreadLocals; set and get act only on the
 * calling thread. reset() removes both entries so a pooled thread does not carry them into its
 * next task. setThreadAZoneEID swaps the whole eid ThreadLocal, and after that getEid and setEid
 * use the new one on every thread.
 */
package com.alipay.zoneclient.zoneapi;

/**
 * 非单元化应用使用zone模式时，当前线程保存的uid和eid。
 */
public class NonLdcZoneUIDThreadLocal {

    private static ThreadLocal<String> threadAZoneUID = new ThreadLocal<String>();

    private static ThreadLocal<String> threadAZoneEID = new ThreadLocal<String>();

    /**
     * 写入uid
     * 
     * @param uid
     */
    public static void setUid(String uid) {
        threadAZoneUID.set(uid);
    }

    /**
     * 读取uid,用于参与计算的接口
     * 
     * @return
     */
    public static String getUid() {
        return threadAZoneUID.get();
    }

    /**
     * 写入eid
     * 
     * @param eid
     */
    public static void setEid(String eid) {
        threadAZoneEID.set(eid);
    }

    /**
     * 读取eid,弹性相关接口调用
     * 
     * @return
     */
    public static String getEid() {
        return threadAZoneEID.get();
    }

    /**
     * @return the threadAZoneEID
     */
    public static ThreadLocal<String> getThreadAZoneEID() {
        return threadAZoneEID;
    }

    /**
     * @param threadAZoneEID
     *            the threadAZoneEID to set
     */
    public static void setThreadAZoneEID(ThreadLocal<String> threadAZoneEID) {
        NonLdcZoneUIDThreadLocal.threadAZoneEID = threadAZoneEID;
    }
    
    /**
     * 清空本地线程变量
     */
    public static void reset() {
        // remove() drops the entries instead of storing null, so the next get returns null until a
        // new value is set.
        threadAZoneUID.remove();
        threadAZoneEID.remove();
    }
}
