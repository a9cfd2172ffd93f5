package com.alipay.zoneclient.internal.parser;

/**
 * 路由计算规则类型
 */
public enum RouteTypeEnum {
    /** 按单元切流*/
    DR,

    /** 按条件弹性*/
    ELASTIC
}
