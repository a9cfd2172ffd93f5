package com.alipay.routeclient;

/**
 * Disaster state: normal, remote-city failover or same-city failover.
 */
public enum DisasterStatusEnum {
    /** 正常 */ 
    NORMAL,
    /** 异地容灾 */
    REMOTE,
    /** 同城容灾 */
    LOCAL;

}
