/*
 * Routes a request to a zone by reducing its uid modulo a divisor taken from the flow rule,
 * mapping that bucket to a flow-rule group, then choosing one zone inside the group. The
 * constructor builds two weighted selectors per group, one from the normal weights and one from
 * the mark weights, covering the normal, gray and extra group maps. doRoute and
 * routeByWeight(context, group) try the context's gray zone first. When the RPC gray flag is set
 * they then try the local zone, then a zone whose color matches the local one. Last, they keep the
 * local zone if the group's flowAvg allows, or fall back to a weighted pick.
 */
package com.alipay.zoneclient.internal;

import com.alibaba.common.lang.StringUtil;
import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.FlowRule;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.GrayConstant;
import com.alipay.routeclient.GroupMapHolder;
import com.alipay.routeclient.RequestRoute;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneMapHolder;
import com.alipay.zoneclient.internal.drflag.RouteContext;
import com.alipay.zoneclient.internal.parser.ZoneRouteInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于uid的zone的路由选择算法
 * <p>
 * 调用入口
 */
public class UidRequestRoute implements RequestRoute {
    private static final Logger logger = LoggerFactory.getLogger(UidRequestRoute.class);

    /**
     * Divisor from the rule text between the first and second '%'; for a rule such as "uid%100" it
     * is 100, so uid 12345 lands in bucket 45.
     */
    private int                     mod;
    private Boolean                 isEnable;

    private ZoneMapHolder           zoneMapHolder;

    private GroupMapHolder          groupMapHolder;

    /**
     * Keyed by each group collected in the constructor and only read afterwards; the mark
     * counterpart below is chosen instead when the request carries the mark flag.
     */
    private Map<FlowRuleGroup, WeightedRoundRobin> groupWeightedRoundRobin      = new HashMap();

    private Map<FlowRuleGroup, WeightedRoundRobin> markGroupWeightedRoundRobin   = new HashMap();
      
    public UidRequestRoute(FlowRule flowRule, ZoneRouteInfo zoneRouteInfo) {       
        zoneMapHolder = zoneRouteInfo.getZoneMapHolder();
        groupMapHolder = zoneRouteInfo.getGroupMapHolder();
        // A group present in more than one holder map is visited again, and its map entries are
        // replaced by selectors built from the same weights.
        List<FlowRuleGroup> groups = new ArrayList();
        groups.addAll(groupMapHolder.getGroupMap().values());
        groups.addAll(groupMapHolder.getGrayGroupMap().values());
        groups.addAll(groupMapHolder.getExtraGroupMap().values());
        
        for (FlowRuleGroup group : groups) {
            ConcurrentMap<String, ZoneInfo> zoneInfoMaps = new ConcurrentHashMap();
            ConcurrentMap<String, Integer> infoMaps = new ConcurrentHashMap();
            ConcurrentMap<String, Integer> markinfoMaps = new ConcurrentHashMap();
            // putIfAbsent keeps the first zone seen for a name, so a later duplicate name within a
            // group adds no weight of its own.
            for (ZoneInfo zone : group.getZones()) {
                zoneInfoMaps.putIfAbsent(zone.getZoneName(), zone);
                infoMaps.putIfAbsent(zone.getZoneName(), zone.getRouteWeigth());
                markinfoMaps.putIfAbsent(zone.getZoneName(), zone.getMarkRouteWeigth());
           }
            
           groupWeightedRoundRobin.put(group, new WeightedRoundRobin(infoMaps));
           markGroupWeightedRoundRobin.put(group, new WeightedRoundRobin(markinfoMaps));
        }   
           
        String rule = flowRule.getRule();         
        // ruleParts[1] must exist, so the rule needs at least one '%' followed by the number.
        String ruleParts[] = rule.split("%");
        mod = Integer.parseInt(ruleParts[1]);
        isEnable = flowRule.getEnable();             
    }

    /**
     * 根据uid对应的分组、权重等信息选择对应的zone
     */
    @Override
    public ZoneInfo doRoute(RouteContext routeContext) {
        if (!isEnable) {
            return null;
        }
        boolean isMark = routeContext.isMark();
        // Java's remainder keeps the sign, so a negative uid gives a negative bucket, such as -7 %
        // 100 = -7.
        int uid = routeContext.getUid() % mod;
        boolean isInGray = GrayConstant.isInGray(routeContext.getInGray());
        
        // The bucket-to-group-name map depends on both the gray setting and the mark flag, and the
        // group is then looked up in the map matching the gray setting.
        Map<Integer, String> uidMap = routeContext.getUidMap(false, routeContext.getInGray(), isMark);
        FlowRuleGroup group = groupMapHolder.getGroupMap(routeContext.getInGray()).get(uidMap.get(uid));
        if (group == null) {
            logger.warn(String.format("未找到输入uid对应zone分组，压测标识:%s, uid:%s, 是否灰度:%s", isMark, uid, isInGray) );
            return null;
        }
        ZoneInfo curZone = null;
        //是否染色到灰度,road查询染色
        if(!StringUtil.isBlank(routeContext.getGrayZone())){
            curZone = group.zoneFromGroup(routeContext.getGrayZone());
            if(curZone != null) {
                return curZone;
            }
        }
        // A null flag counts as false and skips the whole RPC gray branch.
        Boolean rpcGrayZoneFlag = routeContext.isRpcGrayZoneFlag();
        if(rpcGrayZoneFlag != null && rpcGrayZoneFlag) {
            curZone = group.zoneFromGroup(ConstantsStrategy.LOCAL_ZONE_NAME);
            if(curZone != null) {
                return curZone;
            }
            // Color matching runs only when the local zone is not in the group; it returns the
            // first zone, in group order, whose color equals the local color ignoring case.
            Map<String, String> zoneColorMap = routeContext.getZoneColorMap();
            String currZoneColor = zoneColorMap.get(ConstantsStrategy.LOCAL_ZONE_NAME);
            if(!StringUtil.isBlank(currZoneColor)) {
                for (ZoneInfo z: group.getZones()) {
                    String zColor = zoneColorMap.get(z.getZoneName());
                    if(!StringUtil.isBlank(zColor) && 
                            zColor.equalsIgnoreCase(currZoneColor)) {
                        return z;
                    }
                }
            }
        }
        
        // The local zone is returned only when flowAvg holds for this flag; otherwise even a group
        // containing the local zone goes to a weighted pick.
        curZone = group.zoneFromGroup(ConstantsStrategy.LOCAL_ZONE_NAME);
        if (curZone != null && group.flowAvg(isMark)) {
            return curZone;
        }

        // 根据选中分组的zone的权重，选择对应的zone
        return routeByWeight(group, isMark);
    }
    
    @Override
    public ZoneInfo routeByWeight(FlowRuleGroup group, boolean isInGray, boolean isMark, Map<String, String> zoneColorMap) {
        String currZoneColor = zoneColorMap.get(ConstantsStrategy.LOCAL_ZONE_NAME);
        if(!StringUtil.isBlank(currZoneColor)) {
            for (ZoneInfo zone: group.getZones()) {
                String zColor = zoneColorMap.get(zone.getZoneName());
                if(!StringUtil.isBlank(zColor) && 
                        zColor.equalsIgnoreCase(currZoneColor)) {
                    return zone;
                }
            }
        }
        
        ZoneInfo curZone = group.zoneFromGroup(ConstantsStrategy.LOCAL_ZONE_NAME);
        if (curZone != null && group.flowAvg(isMark)) {
            return curZone;
        }

        // 根据选中分组的zone的权重，选择对应的zone
        return routeByWeight(group, isMark);
    }

    @Override
    public ZoneInfo routeByWeight(RouteContext context, FlowRuleGroup group) {
        Map<String, String> zoneColorMap = context.getZoneColorMap();
        boolean isMark = context.isMark();
        String currZoneColor = zoneColorMap.get(ConstantsStrategy.LOCAL_ZONE_NAME);
        Boolean rpcGrayZoneFlag = context.isRpcGrayZoneFlag();
        ZoneInfo curZone = null;
        
        //是否染色到灰度,road查询染色
        if(!StringUtil.isBlank(context.getGrayZone())){
            curZone = group.zoneFromGroup(context.getGrayZone());
            if(curZone != null) {
                return curZone;
            }
        }
        
        if(rpcGrayZoneFlag != null && rpcGrayZoneFlag) {
            curZone = group.zoneFromGroup(ConstantsStrategy.LOCAL_ZONE_NAME);
            if(curZone != null) {
                return curZone;
            }
            
            if(!StringUtil.isBlank(currZoneColor)) {
                for (ZoneInfo zone: group.getZones()) {
                    String zColor = zoneColorMap.get(zone.getZoneName());
                    if(!StringUtil.isBlank(zColor) && 
                            zColor.equalsIgnoreCase(currZoneColor)) {
                        return zone;
                    }
                }
            }
        }
        
        curZone = group.zoneFromGroup(ConstantsStrategy.LOCAL_ZONE_NAME);
        if (curZone != null && group.flowAvg(isMark)) {
            return curZone;
        }

        // 根据选中分组的zone的权重，选择对应的zone
        return routeByWeight(group, isMark);
    }
    
    /**
     * Uses the mark-weight selector for marked requests, and otherwise the normal one, then turns
     * the drawn name back into the group's ZoneInfo; the drawn name is null when the weights total
     * zero.
     */
    private ZoneInfo routeByWeight(FlowRuleGroup group, boolean isMark) {
        WeightedRoundRobin weightedRoundRobin = null;
        if (isMark) {
            weightedRoundRobin = markGroupWeightedRoundRobin.get(group);
        } else {
            weightedRoundRobin = groupWeightedRoundRobin.get(group);
        }
        String zoneName = weightedRoundRobin.getServerAsPerAlgo();
        return group.zoneFromGroup(zoneName);
    }

    @Override
    public ZoneInfo getBetaZone(FlowRuleGroup flowRuleGroup) {
        // Always draws from the normal, unmarked weights.
        return routeByWeight(flowRuleGroup, false);
    }

}
