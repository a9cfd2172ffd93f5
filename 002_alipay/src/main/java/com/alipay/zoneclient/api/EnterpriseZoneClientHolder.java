/*
 * At class load, reads this process's zone, datacenter and region from system properties and
 * decides whether zone mode is on. Zone mode gates every query. Each query first checks zone mode,
 * a non-blank app name and a configured zone-manager URL, throwing a logged RuntimeException on
 * any failure. It then asks the factory for a route strategy for that app and delegates to it. All
 * of this state is static and shared across the process, and setZoneMode can override the
 * load-time decision at any time.
 */
package com.alipay.zoneclient.api;

import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouterValue;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.sofa.rpc.common.RouteUtil;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;

/**
 *
 * access service for zone-mange
 *
 */
public final class EnterpriseZoneClientHolder {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseZoneClientHolder.class);

    /**
     * These are null when the property is unset; the zone is upper-cased below when non-blank.
     */
    public static String        self_zone      = null;
    public static String        self_datacenter    = null;
    public static String        self_region   = null;

    private static boolean      zoneMode = false;

    private static DefaultRouteStrategyFactory factory = DefaultRouteStrategyFactory.getInstance();

    static {
        //分区信息
        self_zone = System.getProperty("com.alipay.ldc.zone");
        self_datacenter = System.getProperty("com.alipay.ldc.datacenter");
        self_region =System.getProperty("com.alipay.ldc.region");
        // Stays true unless the zone starts with one of the listed prefixes, so a blank zone never
        // counts as a matching zone.
        boolean inBlackZone=true;
        //按分区规则，判断当前分区是否为单元化分区
        if(StringUtils.isNotBlank(self_zone))
        {
            self_zone =self_zone.toUpperCase();
            // The prefix list can be replaced through "rzone.list"; an unset or blank value uses
            // the default list.
            String rlistraw = System.getProperty("rzone.list");
            if(!StringUtils.isNotBlank(rlistraw))
            {
                rlistraw="r,dr,g,c,i";
            }
            // Splits on either an ASCII comma or a full-width comma.
            String[] rlist = rlistraw.split("\\,|\\，");
            for(int i=0;i<rlist.length;i++)
            {
                String rz = rlist[i];
                if(StringUtils.isNotBlank(rz))
                {
                    rz=rz.trim().toUpperCase();
                    // Blank entries are skipped and the rest are trimmed and upper-cased. For
                    // example, zone "GZ00" matches "G" from the default list, while "X1" matches
                    // nothing.
                    if(self_zone.startsWith(rz))
                    {
                        inBlackZone =false;
                        break;
                    }
                }
            }
        }
        // An explicit zmode takes precedence. Any non-blank value other than "true" (trimmed, any
        // case) leaves zone mode off even for a matching zone. Only an unset or blank zmode falls
        // back to the zone match.
        String zone_mode = System.getProperty("zmode");
        if(StringUtils.isNotBlank(zone_mode))
        {
            if(zone_mode.trim().equalsIgnoreCase("true"))
            {
                zoneMode=true;
            }
        }else if(!inBlackZone)
        {
            //当前分区为单元化分区时默认开启单元化感知模型
            zoneMode=true;
        }
    }

    /**
     * The checks run in this order, so the first failure decides the message. A new
     * RouteStrategyConfig is passed to the factory on every call.
     */
    private static ZoneRouteStrategy getZoneRouteStrategyByAppname(String appName){
        if (!isZoneMode()){
            LOGGER.errorWithApp(appName, AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMODE_FALSE));
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMODE_FALSE));
        }
        if (!StringUtils.isNotBlank(appName)){
            LOGGER.errorWithApp(appName, AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY));
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY));
        }
        String zonemngUrl =  RouteUtil.getConfigZmgUrl();
        // Only null or empty counts as missing; a whitespace-only URL passes.
        if (zonemngUrl==null || "".equals(zonemngUrl)){
            LOGGER.errorWithApp(appName, AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMG_URL_EMPTY));
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMG_URL_EMPTY));
        }

        RouteStrategyConfig routeStrategyConfig = new RouteStrategyConfig();
        routeStrategyConfig.setAppName(appName);
        routeStrategyConfig.setZonemngUrl(zonemngUrl);

        ZoneRouteStrategy routeStrategy = factory.creatZoneRouteStrategy(routeStrategyConfig);
        if (null==routeStrategy){
            LOGGER.errorWithApp(appName, AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ROUTE_STRATEGY_EMPTY));
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ROUTE_STRATEGY_EMPTY));
        }
        return routeStrategy;
    }

    public static ZoneInfo getZoneInfByUid(String uid,String appName){
        RouterValue routerValue = new RouterValue();
        // Every uid lookup sets the gray-zone flag to true.
        routerValue.setRpcGrayZoneFlag(true);
        routerValue.setUidValue(uid);
        return getZoneRouteStrategyByAppname(appName).route(routerValue);
    }

    public static  String getZoneType(String appName, String zoneName)
    {
        return  getZoneRouteStrategyByAppname(appName).queryZoneInfo(zoneName).getZoneType();
    }

    public static ZoneInfo queryZoneInfo(String appName)
    {
        // Queries the zone read at class load, already upper-cased, which is null if the property
        // was unset.
        return getZoneRouteStrategyByAppname(appName).queryZoneInfo(self_zone);
    }

    public static ZoneInfo queryZoneInfo(String appName,String targetZone)
    {
        return getZoneRouteStrategyByAppname(appName).queryZoneInfo(targetZone);
    }

    public static IdcInfo queryIdcInfo(String appName,String zoneName) {
        return getZoneRouteStrategyByAppname(appName).getIdcInfo(zoneName);
    }

    public static boolean isZoneMode()
    {
        return zoneMode;
    }

    public static String getSelfZone()
    {
        return self_zone;
    }

    /**
     * Changes the flag for every later query in the process.
     */
    public static void setZoneMode(boolean zoneMode) {
        EnterpriseZoneClientHolder.zoneMode = zoneMode;
    }

}
