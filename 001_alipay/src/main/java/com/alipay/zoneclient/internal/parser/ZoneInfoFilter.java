/*
 * Strips zones in BUILDING status out of a ZoneRouteInfo and prunes everything that then refers to
 * no remaining zone. filter runs the steps in a fixed order. removeZone shrinks the zone map, and
 * every later step uses membership in that map as its test. removeFromRule also relies on the
 * group map that removeGroup has already pruned. All steps edit the collections returned by the
 * getters in place, using Iterator.remove so entries can be dropped during iteration.
 */
package com.alipay.zoneclient.internal.parser;

import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.DrRuleInfo;
import com.alipay.routeclient.FlowRule;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.IdcZoneInfo;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneStatusEnum;
import com.alipay.zoneclient.support.VipZoneInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 剔除building中的单元
 */
public class ZoneInfoFilter {

    /**
     * 按状态剔除building的单元,涉及localzone列表,流量组信息,流量分配规则中的idc,zone相关信息
     * @param zoneRouteInfo
     */
    public static void filter(ZoneRouteInfo zoneRouteInfo) {
        // Reordering these calls would let groups, IDCs or cities keep references to BUILDING
        // zones, since they test against the zone map that this first call prunes.
        removeZone(zoneRouteInfo);
        removeGroup(zoneRouteInfo);
        removeIdc(zoneRouteInfo);
        removeCity(zoneRouteInfo, zoneRouteInfo.getIdcList());
        removeFromRule(zoneRouteInfo);
    }

    /**
     * 剔除里面的有关building的单元
     * @param zoneRouteInfo
     */
    private static void removeZone(ZoneRouteInfo zoneRouteInfo) {
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);
        Map<String, String> domainMap = zoneRouteInfo.getDomainInfoMap();
        Map<String, VipZoneInfo> vipZoneMap = zoneRouteInfo.getVipZoneMap();

        Iterator<Map.Entry<String, ZoneInfo>> zoneIter = zoneMap.entrySet().iterator();
        while (zoneIter.hasNext()) {
            Map.Entry<String, ZoneInfo> zoneEntry = zoneIter.next();
            String zoneName = zoneEntry.getKey();
            ZoneInfo zone = zoneEntry.getValue();
            // A zone whose status string equals BUILDING is dropped from the zone map. Its name is
            // also removed from the domain and VIP zone maps, which are keyed by zone name.
            if (ZoneStatusEnum.BUILDING.name().equals(zone.getStatus())) {
                zoneIter.remove();
                domainMap.remove(zoneName);
                vipZoneMap.remove(zoneName);
            }
        }
    }

    /**
     * 剔除是building信息的流量组信息
     * @param zoneRouteInfo
     */
    private static void removeGroup(ZoneRouteInfo zoneRouteInfo) {
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);
        Map<String, DrRuleInfo> drRuleMap = zoneRouteInfo.getDrRuleMap();
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);

        Iterator<Map.Entry<String, FlowRuleGroup>> groupIter = groupMap.entrySet().iterator();
        while (groupIter.hasNext()) {
            Map.Entry<String, FlowRuleGroup> groupEntry = groupIter.next();
            String groupName = groupEntry.getKey();
            FlowRuleGroup group = groupEntry.getValue();

            // Keeps only the group's zones that are still present in the zone map.
            List<ZoneInfo> zones = group.getZones();
            Iterator<ZoneInfo> zonesIter = zones.iterator();
            while (zonesIter.hasNext()) {
                ZoneInfo zone = zonesIter.next();
                if (!zoneMap.containsKey(zone.getZoneName())) {
                    zonesIter.remove();
                }
            }

            // A group with no zones left is dropped, together with the drRuleMap entry keyed by
            // the same group name.
            if (zones.isEmpty()) {
                groupIter.remove();
                drRuleMap.remove(groupName);
            }
        }
    }

    /**
     * 删除无用的idc信息
     * @param zoneRouteInfo
     */
    private static void removeIdc(ZoneRouteInfo zoneRouteInfo) {
        Map<String, IdcInfo> idcMap = zoneRouteInfo.getIdcMap();
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);

        Iterator<Map.Entry<String, IdcInfo>> idcIter = idcMap.entrySet().iterator();
        while (idcIter.hasNext()) {
            Map.Entry<String, IdcInfo> idcEntry = idcIter.next();
            IdcInfo idcInfo = idcEntry.getValue();

            // Same pruning for IDCs: zones are matched by name against the zone map, and an IDC
            // with no zones left is removed from the IDC map.
            List<IdcZoneInfo> zones = idcInfo.getZones();
            Iterator<IdcZoneInfo> zonesIter = zones.iterator();
            while (zonesIter.hasNext()) {
                IdcZoneInfo zone = zonesIter.next();
                if (!zoneMap.containsKey(zone.getName())) {
                    zonesIter.remove();
                }
            }

            if (zones.isEmpty()) {
                idcIter.remove();
            }
        }
    }

    /**
     * 删除无用的城市信息
     * @param zoneRouteInfo
     * @param citys
     */
    private static void removeCity(ZoneRouteInfo zoneRouteInfo, List<CityIdcInfo> citys) {
        // Prunes three levels of a city list: zones not in the zone map, then IDCs that end up
        // empty, then cities whose IDC list ends up empty. Example: a city with one IDC holding
        // only a BUILDING zone loses that zone, then the IDC, and finally the city itself.
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);

        Iterator<CityIdcInfo> cityIter = citys.iterator();
        while (cityIter.hasNext()) {
            CityIdcInfo city = cityIter.next();
            List<IdcInfo> idcs = city.getIdcs();

            Iterator<IdcInfo> idcIter = idcs.iterator();
            while (idcIter.hasNext()) {
                IdcInfo idc = idcIter.next();
                List<IdcZoneInfo> zones = idc.getZones();

                Iterator<IdcZoneInfo> zoneIter = zones.iterator();
                while (zoneIter.hasNext()) {
                    IdcZoneInfo zone = zoneIter.next();
                    if (!zoneMap.containsKey(zone.getName())) {
                        zoneIter.remove();
                    }
                }
                if (zones.isEmpty()) {
                    idcIter.remove();
                }
            }

            if (idcs.isEmpty()) {
                cityIter.remove();
            }
        }
    }

    /**
     * 删除规则中的有关building的信息
     * @param zoneRouteInfo
     */
    private static void removeFromRule(ZoneRouteInfo zoneRouteInfo) {
        // Only the first flow rule is filtered, and the list must hold at least one, or get(0)
        // throws.
        FlowRule flowRule = zoneRouteInfo.getFlowRules().get(0);
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);

        // DR rules are kept only when their name is still a key of the pruned group map.
        List<DrRuleInfo> drRuleInfos = flowRule.getDrRule();
        Iterator<DrRuleInfo> drRuleIter = drRuleInfos.iterator();
        while (drRuleIter.hasNext()) {
            DrRuleInfo drRuleInfo = drRuleIter.next();
            if (!groupMap.containsKey(drRuleInfo.getName())) {
                drRuleIter.remove();
            }
        }

        // Groups are matched by group name against the group map, and surviving groups also lose
        // any zones that are not in the zone map.
        List<FlowRuleGroup> groups = flowRule.getFlowRuleGroupes();
        Iterator<FlowRuleGroup> groupIter = groups.iterator();
        while (groupIter.hasNext()) {
            FlowRuleGroup group = groupIter.next();
            if (!groupMap.containsKey(group.getGroupName())) {
                groupIter.remove();
            } else {
                List<ZoneInfo> zones = group.getZones();
                Iterator<ZoneInfo> zonesIter = zones.iterator();
                while (zonesIter.hasNext()) {
                    ZoneInfo zone = zonesIter.next();
                    if (!zoneMap.containsKey(zone.getZoneName())) {
                        zonesIter.remove();
                    }
                }
            }
        }

        // The flow rule's ldc city list is pruned with the same logic as the route info's IDC city
        // list.
        removeCity(zoneRouteInfo, flowRule.getLdc());
    }
}
