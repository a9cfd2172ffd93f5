/*
 * Holds a published service's zone list. It starts empty, but setZoneType stores any reference
 * given, null included.
 */
package com.alipay.zoneclient.zoneapi.support;

import java.util.ArrayList;
import java.util.List;

public class ZonePublishParserContext {

    /**
     * 当前发布服务的zone集合
     */
    private List<String> zoneType = new ArrayList<String>();

    public void setZoneType(List<String> zoneType) {
        this.zoneType = zoneType;
    }

    public List<String> getZoneType() {
        return zoneType;
    }
}
