package com.alipay.zoneclient.internal.api;

/**
 * 目标zone供应器
 * 
 */
public interface TargetZoneSupplier {

    /**
     * 获取目标zone
     */
    String get();
    
}
