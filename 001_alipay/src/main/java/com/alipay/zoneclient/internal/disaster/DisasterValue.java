/*
 * Innermost level, mapping uid strings to DisasterStatusEnum values; it starts empty, and the
 * setter stores the caller's map directly rather than a copy.
 */
package com.alipay.zoneclient.internal.disaster;

import com.alipay.routeclient.DisasterStatusEnum;

import java.util.HashMap;
import java.util.Map;

public class DisasterValue {
    private Map<String, DisasterStatusEnum> uidDisasterStatusMap = new HashMap<String, DisasterStatusEnum>();
    
    public Map<String, DisasterStatusEnum> getUidDisasterStatusMap() {
        return uidDisasterStatusMap;
    }

    public void setUidDisasterStatusMap(
            Map<String, DisasterStatusEnum> uidDisasterStatusMap) {
        this.uidDisasterStatusMap = uidDisasterStatusMap;
    }
    
}
