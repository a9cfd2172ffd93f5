/*
 * Keeps zones by name in three HashMaps: normal, gray and extra. putZone files each zone into the
 * gray or normal map by its isGray flag, and getZoneMap(boolean) reads back the same split. The
 * extra map is filled only through its setter.
 */
package com.alipay.routeclient;

import java.util.HashMap;
import java.util.Map;

/**
 * zone缓存的map容器，包括zone正常和灰度的缓存
 *
 */
public class ZoneMapHolder {
    private Map<String, ZoneInfo> zoneMap = new HashMap<String, ZoneInfo>();

    private Map<String, ZoneInfo> grayZoneMap = new HashMap<String, ZoneInfo>();

    private Map<String, ZoneInfo> extraZoneMap = new HashMap<String, ZoneInfo>();

    public Map<String, ZoneInfo> getZoneMap(boolean isGray) {
        return isGray ? grayZoneMap : zoneMap;
    }

    /**
     * 添加zone到map中
     * 
     * @param zoneName
     * @param zone
     */
    public void putZone(String zoneName, ZoneInfo zone) {
        // A second zone under the same name replaces the first, and a null zone throws here.
        if (zone.isGray()) {
            grayZoneMap.put(zoneName, zone);
        } else {
            zoneMap.put(zoneName, zone);
        }
    }

	public Map<String, ZoneInfo> getZoneMap() {
		return zoneMap;
	}

	public void setZoneMap(Map<String, ZoneInfo> zoneMap) {
		this.zoneMap = zoneMap;
	}

	public Map<String, ZoneInfo> getGrayZoneMap() {
		return grayZoneMap;
	}

	public void setGrayZoneMap(Map<String, ZoneInfo> grayZoneMap) {
		this.grayZoneMap = grayZoneMap;
	}

    public Map<String, ZoneInfo> getExtraZoneMap() {
        return extraZoneMap;
    }


    public void setExtraZoneMap(Map<String, ZoneInfo> extraZoneMap) {
        this.extraZoneMap = extraZoneMap;
    }
}
