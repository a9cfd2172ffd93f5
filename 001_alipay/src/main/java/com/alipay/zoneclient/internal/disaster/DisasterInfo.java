/*
 * Top of a three-level structure: each flow type maps to a DisasterItem, whose entries map to uid
 * status tables. The setter replaces the whole map.
 */
package com.alipay.zoneclient.internal.disaster;

import com.alipay.routeclient.FlowTypeEnum;

import java.util.HashMap;
import java.util.Map;

public class DisasterInfo {
    private Map<FlowTypeEnum, DisasterItem> disasterItemMap = new HashMap<FlowTypeEnum, DisasterItem>();

    public Map<FlowTypeEnum, DisasterItem> getDisasterItemMap() {
        return disasterItemMap;
    }

    public void setDisasterItemMap(Map<FlowTypeEnum, DisasterItem> disasterItemMap) {
        this.disasterItemMap = disasterItemMap;
    }
    
}
