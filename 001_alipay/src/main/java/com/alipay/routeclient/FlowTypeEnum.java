package com.alipay.routeclient;

/**
 * 获取流量类型
 *
 */
public enum FlowTypeEnum {
    /**
     * 日常流量
     */
    ONLINE,
    /**
     * 压测流量
     */
    PRESS
}
