/*
 * Shared eid string values: a default eid and a separate marker meaning there is no elastic eid.
 */
package com.alipay.zoneclient.zoneapi;

public class EidConstant {
    
    public static final String DEFAULT_EID = "-1";
    public static final String NO_ELASTIC_EID = "-2";
}
