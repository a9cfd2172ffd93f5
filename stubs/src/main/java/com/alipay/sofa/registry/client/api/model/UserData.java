/*
 * Stand-in for the registry client's subscribed data (it can't be had): an in-JVM publish/subscribe written from this project's callers.
 */
package com.alipay.sofa.registry.client.api.model;

import java.util.List;
import java.util.Map;

/**
 * The data of a data id, per zone.
 */
public class UserData {

    private final Map<String, List<String>> zoneData;

    public UserData(Map<String, List<String>> zoneData) {
        this.zoneData = zoneData;
    }

    public Map<String, List<String>> getZoneData() {
        return zoneData;
    }
}
