/*
 * Keeps a VipZoneInfo and an application name per thread in two ThreadLocals inside a private
 * nested holder. The static setters and getters therefore touch only the calling thread's values.
 * A value stays on its thread until it is overwritten or resetCurrentVipLocal() is called, so
 * pooled threads carry it into later tasks unless they are reset.
 */
package com.alipay.zoneclient.support;

public class VipUtil {
	private static class CurrentVipLocal {

        private static final ThreadLocal<VipZoneInfo> vipZoneInfos = new ThreadLocal<VipZoneInfo>();

        private static final ThreadLocal<String> appNames = new ThreadLocal<String>();

        private static VipZoneInfo get() {
            return vipZoneInfos.get();
        }

        private static void set(VipZoneInfo vipZoneInfo) {
        	vipZoneInfos.set(vipZoneInfo);
        }

        private static String getAppName() {
            return appNames.get();
        }
        
        private static void setAppName(String appName) {
        	appNames.set(appName);
        }
    }
    
    /**
     * Stores null in both ThreadLocals rather than removing the entries; after this call both
     * getters return null.
     */
    public static void resetCurrentVipLocal() {
        CurrentVipLocal.set(null);
        CurrentVipLocal.setAppName(null);
    }
    
    public static void setCurrentVipLocal(VipZoneInfo vip) {
    	CurrentVipLocal.set(vip);
    }
    
    public static VipZoneInfo getCurrentVipLocal() {
        return CurrentVipLocal.get();
    }
    
    public static String getAppName() {
        return CurrentVipLocal.getAppName();
    }
    
    public static void setAppName(String appName) {
        CurrentVipLocal.setAppName(appName);
    }
}
