package com.alipay.zoneclient.internal.parser;

/**
 * 流量组切流状态
 */
public enum DrStatusEnum {
    /** 离开*/
    LDR,

    /** 到达*/
    RDR
}
