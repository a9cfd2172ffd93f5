/*
 * Routes requests among the zones of the one flow-rule group that contains the local zone. The
 * constructor finds that group, indexes its zones by name and builds two weighted round robins
 * from them, one over normal route weights and one over mark route weights. doRoute picks a zone
 * name from one of the two and maps it back to a ZoneInfo. The other RequestRoute methods return
 * null.
 */
package com.alipay.zoneclient.internal;

import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.FlowRule;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.RequestRoute;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.zoneclient.internal.drflag.RouteContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class GroupRequestRoute implements RequestRoute {

    private FlowRule  flowRule;
    private WeightedRoundRobin weightedRoundRobin;
    private WeightedRoundRobin markWeightedRoundRobin;
    private ConcurrentMap<String, ZoneInfo> zoneInfoMaps;

    public GroupRequestRoute(FlowRule flowRule) {
        this.flowRule = flowRule;
        FlowRuleGroup flowRuleGroup = null;
        // The break leaves only the inner loop, so if several groups hold the local zone the last
        // one scanned is used.
        for(FlowRuleGroup group : flowRule.getFlowRuleGroupes()){
            for(ZoneInfo zone : group.getZones()){
                if(ConstantsStrategy.LOCAL_ZONE_NAME.equalsIgnoreCase(zone.getZoneName())){
                    flowRuleGroup = group;
                    break;
                }
            }
        }
        if(flowRuleGroup == null){
            // A rule without the local zone cannot be routed, so construction fails.
            throw new IllegalStateException("本zone的name不在FlowRule里面！！！！");
        }
        zoneInfoMaps = new ConcurrentHashMap<String, ZoneInfo>();
        ConcurrentMap<String, Integer> infoMaps = new ConcurrentHashMap<String, Integer>();
        ConcurrentMap<String, Integer> markinfoMaps = new ConcurrentHashMap<String, Integer>();
        for (ZoneInfo zone : flowRuleGroup.getZones()) {
            // putIfAbsent keeps the first zone seen for a duplicated name in all three maps.
            zoneInfoMaps.putIfAbsent(zone.getZoneName(), zone);
            infoMaps.putIfAbsent(zone.getZoneName(), zone.getRouteWeigth());
            markinfoMaps.putIfAbsent(zone.getZoneName(), zone.getMarkRouteWeigth());
        }

        this.weightedRoundRobin = new WeightedRoundRobin(infoMaps);
        // Both round robins are built once here, so later weight changes in the ZoneInfo objects
        // are not picked up.
        this.markWeightedRoundRobin = new WeightedRoundRobin(markinfoMaps);

    }

    @Override
    public ZoneInfo routeByWeight(FlowRuleGroup flowRuleGroup, boolean isInGray,
                                        boolean isMark, Map<String, String> zoneColorMap) {
        return null;
    }

    @Override
    public ZoneInfo doRoute(RouteContext routeContext) {
        // A disabled rule yields null rather than a zone.
        if(!flowRule.getEnable()){
            return null;
        }
        boolean isMark  =  routeContext.isMark();
        String zoneName    =    "";
        // Marked traffic, as flagged in the route context, follows the mark weights; other traffic
        // follows the normal weights.
        if (isMark) {
            zoneName = markWeightedRoundRobin.getServerAsPerAlgo();
        } else {
            zoneName = weightedRoundRobin.getServerAsPerAlgo();
        }
        // The name returned by the round robin comes from the same zones, so it resolves in
        // zoneInfoMaps.
        return zoneInfoMaps.get(zoneName);
    }

    @Override
    public ZoneInfo getBetaZone(FlowRuleGroup flowRuleGroup) {
        return null;
    }

    @Override
    public ZoneInfo routeByWeight(RouteContext context, FlowRuleGroup flowRuleGroup) {
        return null;
    }

}
