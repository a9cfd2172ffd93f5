/*
 * Decides once, when the class loads, whether zone mode is on, using system properties, and
 * exposes the result through isZoneMode. It also holds routing key names and default values used
 * elsewhere. The decision never changes after class loading.
 */
package com.alipay.routeclient;

import org.apache.commons.lang.StringUtils;

public class ConstantsStrategy {
    public static final String TO_ZONE = "tozone";
    public static final String FROM_ZONE = "fromzone";
    public static final String ZONE_INFO = "com.alipay.ldc.zone";
    /**
     * Starts null and is public and non-final; nothing in this class assigns it.
     */
    public static String LOCAL_ZONE_NAME = null;// 当前应用部署的zone信息

    private static boolean zoneMode = false;

    public static final String POOL_DEFAULT_NAME = "default";
    public static final int IP_ADDRESS_BALANCE_WEIGHT = 10000;//目标zone的ip数据和目标uid数据权重
    public static final String DEFAULT_ZONE_ROUTE_STRATGY_CLASS = "com.alipay.zoneclient.internal.DefaultZoneRouteStrategy";
    public static final String RPC_GRAYZONE_FLAG = "rpc_grayzone_flag";
    public static final String ZONECOLORMAP = "zoneColorMap";
    public static final String IF_MARK_UID = "if_mark";
    public static final String ZONEROUTEMAP = "ZoneRouteMap";//map 类型
    public static final String UNIQUEID = "Uniqueid";//string 类型

    static {
        String self_zone = System.getProperty(ZONE_INFO);
        // Starts true, so a missing or blank zone property leaves the zone counted as blacklisted.
        boolean inBlackZone = true;
        if (StringUtils.isNotBlank(self_zone)) {
            // Both the zone and each list entry are uppercased, so the prefix match ignores case.
            self_zone = self_zone.toUpperCase();

            String rlistraw = System.getProperty("rzone.list");
            // A missing or blank rzone.list falls back to the built-in default prefix list.
            if (!StringUtils.isNotBlank(rlistraw)) {
                rlistraw = "r,dr,g,c,i";
            }
            // Splits on either an ASCII comma or a full-width comma; for example "r，gz" gives
            // ["r", "gz"].
            String rlist[] = rlistraw.split("\\,|\\，");//兼容逗号
            for (int i = 0; i < rlist.length; i++) {
                String rz = rlist[i];
                if (StringUtils.isNotBlank(rz)) {
                    rz = rz.trim().toUpperCase();
                    // Prefix match: zone "rz01" becomes "RZ01", which starts with "R", so it is
                    // not blacklisted and the loop stops.
                    if (self_zone.startsWith(rz)) {
                        inBlackZone = false;
                        break;
                    }
                }
            }
        }

        //run mode
        String zone_mode = System.getProperty("zmode");
        // An explicit zmode always wins: only a trimmed "true" in any case turns zone mode on, and
        // any other non-blank value keeps it off whatever the zone is. Without zmode, zone mode is
        // on only when the zone matched a listed prefix.
        if (StringUtils.isNotBlank(zone_mode)) {
            if (zone_mode.trim().equalsIgnoreCase("true")) {
                zoneMode = true;
            }
        } else {
            if (!inBlackZone) {
                zoneMode = true;
            }
        }

    }

    public static boolean isZoneMode() {
        return zoneMode;
    }

}
