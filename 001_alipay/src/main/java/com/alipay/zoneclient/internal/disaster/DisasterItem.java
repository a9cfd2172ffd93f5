/*
 * Middle level, mapping string keys to DisasterValue entries; the getter hands out the live map,
 * so callers can add entries in place.
 */
package com.alipay.zoneclient.internal.disaster;

import java.util.HashMap;
import java.util.Map;

public class DisasterItem {
    private Map<String, DisasterValue> disasterValueMap = new HashMap<String, DisasterValue>();
    
    public Map<String, DisasterValue> getDisasterValueMap() {
        return disasterValueMap;
    }

    public void setDisasterValueMap(Map<String, DisasterValue> disasterValueMap) {
        this.disasterValueMap = disasterValueMap;
    }
    
}
