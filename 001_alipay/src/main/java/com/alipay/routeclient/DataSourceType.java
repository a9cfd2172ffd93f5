package com.alipay.routeclient;

/**
 * Database tier that a failover applies to; see FailoverContext.
 */
public enum DataSourceType {
    /** 在线库 */
    OL,
    /** 近线库 */
    LFO,
    /** 长远期库 */
    RFO;
}
