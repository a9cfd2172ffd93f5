/*
 * Inbound and outbound constants whose one-letter codes form part of fault-inject rule map keys.
 */
package com.alipay.sofa.rpc.servcegovern.enums;

/**
 * 流量类型，入口流量或出口流量
 */
public enum TrafficType {
    /**
     * 入口流量
     */
    INBOUND("i"),
    /**
     * 出口流量
     */
    OUTBOUND("o");

    private String code;

    TrafficType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
