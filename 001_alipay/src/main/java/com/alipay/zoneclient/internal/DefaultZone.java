/*
 * Holds the current zone and picks the zone a call should use, falling back to a weighted round
 * robin over zoneInfoMaps when the current zone cannot be used. setZoneColorMap swaps the color
 * map and recomputes the shared isGzoneColor flag, which getZone reads on every call.
 * getZoneRPCgray first tries to match the local zone's color, either within the current zone's
 * group or, with no current zone, among zones of a requested type, and otherwise defers to
 * getZone.
 */
package com.alipay.zoneclient.internal;

import com.alibaba.common.lang.StringUtil;
import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.ZoneInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DefaultZone {

    /**
     * May be null; getZone then always uses the round robin.
     */
    ZoneInfo          currZone;
    WeightedRoundRobin         weightedRoundRobin;
    private Map<String, ZoneInfo> zoneInfoMaps;
    private Map<String, String>   zoneColorMap;
    /**
     * True only while some colored zone name maps to a known zone whose gzoneIs() is true.
     */
    private AtomicBoolean isGzoneColor = new AtomicBoolean(false);

    public DefaultZone(ZoneInfo currZone, WeightedRoundRobin weightedRoundRobin, Map<String, ZoneInfo> zoneInfoMaps, Map<String, String> zoneColorMap) {
        this.currZone = currZone;
        this.weightedRoundRobin = weightedRoundRobin;
        this.zoneInfoMaps = zoneInfoMaps;
        setZoneColorMap(zoneColorMap);     
    }

    public ZoneInfo getZone() {
        // Round robin is used when there is no current zone, its weight is 0, or colors are active
        // for a gzone and the current zone is itself a gzone.
        if (currZone == null || currZone.getRouteWeigth() == 0 || (isGzoneColor.get()&&currZone.gzoneIs())) {
            String value = weightedRoundRobin.getServerAsPerAlgo();
            // The round robin returns a zone name, which is looked up in zoneInfoMaps.
            return zoneInfoMaps.get(value);
        }
        return currZone;
    }

    private void setGzoneColor(){
        // Stops at the first colored zone that is a gzone; with no such zone, or an empty map, the
        // flag ends false.
        if(zoneColorMap.size()>0){
            for(String zoneName:zoneColorMap.keySet()){
                if(zoneInfoMaps.containsKey(zoneName)){
                    ZoneInfo zone =zoneInfoMaps.get(zoneName);
                    if(zone.gzoneIs()){
                        isGzoneColor.compareAndSet(false, true);
                        return;
                    }
                }
            }
        }
        isGzoneColor.compareAndSet(true, false);
    }

    /**
     * rpc的Gary规则
     */
    public ZoneInfo getZoneRPCgray(String zoneType){
        //防止在这个函数运行的过程中对zoneColorMap更改。
        Map<String, String>  colorMap=new HashMap<String, String>(zoneColorMap);
        // Without a color for the local zone there is nothing to match, so plain weighted
        // selection applies.
        if(colorMap.size() == 0 || !colorMap.containsKey(ConstantsStrategy.LOCAL_ZONE_NAME)){
            return getZone();
        }else{
            String localzonecolor=colorMap.get(ConstantsStrategy.LOCAL_ZONE_NAME);
            if(currZone != null){
                if(currZone.getZoneName().equalsIgnoreCase(ConstantsStrategy.LOCAL_ZONE_NAME)){
                    return currZone;
                }else{
                    String currzonecolor=colorMap.get(currZone.getZoneName());
                    // equalsIgnoreCase returns false for a null color, so an uncolored current
                    // zone falls through to the group scan.
                    if(localzonecolor.equalsIgnoreCase(currzonecolor))return currZone;
                    for(ZoneInfo groupZone:currZone.zoneGroupGet().getZones()){
                        String currcolor=colorMap.get(groupZone.getZoneName());
                        if(localzonecolor.equalsIgnoreCase(currcolor))return groupZone;
                    }
                    // No zone in the group shares the local color, so the current zone is kept.
                    return currZone;
                }
            }else{
                // The first matching zone in the map's iteration order wins.
                for (Map.Entry<String,ZoneInfo> entry : zoneInfoMaps.entrySet()) {
                    ZoneInfo zoneInfo = entry.getValue();
                    if(zoneInfo != null && zoneInfo.getZoneType().equalsIgnoreCase(zoneType)){
                        String currcolor=colorMap.get(zoneInfo.getZoneName());
                        if(!StringUtil.isBlank(currcolor) && currcolor.equalsIgnoreCase(localzonecolor)){
                            return zoneInfo;
                        }
                    }
                }
                // With currZone null this always ends in the round robin.
                return getZone();
            }
        }
    }

    public void setZoneColorMap(Map<String, String> zoneColorMap) {
        if(zoneColorMap == null){
            zoneColorMap = new HashMap<String, String>();
        }
        // The caller's map is stored as given, not copied, which is why getZoneRPCgray copies it
        // before reading.
        this.zoneColorMap = zoneColorMap;
        setGzoneColor();

    }
}
