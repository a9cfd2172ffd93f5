/*
 * Turns a JSON routing-rule string into a linked ZoneRouteInfo for one application. parse reads
 * the first FlowRule of the array and passes its sections through a fixed chain of private static
 * steps, each filling maps held by the same ZoneRouteInfo. City and IDC data come first, then
 * groups and zones, which look up those IDCs, domains and statuses, then DR rules, which look up
 * the groups. The default czone and gzone can only be chosen, and the gray rules resolved against
 * the local IDC, after the group step has found the local zone. Gray and extra-cluster sections
 * get their own holder objects, and the rule name picks the RequestRoute.
 */
package com.alipay.zoneclient.internal.parser;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSONArray;
import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.ConstantsStrategy;
import com.alipay.routeclient.DisasterStatusEnum;
import com.alipay.routeclient.DrCommonCode;
import com.alipay.routeclient.DrMetaInfo;
import com.alipay.routeclient.DrRuleInfo;
import com.alipay.routeclient.ElasticInfo;
import com.alipay.routeclient.ElasticValue;
import com.alipay.routeclient.ExtraInfo;
import com.alipay.routeclient.FlowRule;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.FlowTypeEnum;
import com.alipay.routeclient.GrayInfo;
import com.alipay.routeclient.GrayRouteInfo;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.IdcZoneInfo;
import com.alipay.routeclient.RequestRoute;
import com.alipay.routeclient.UidMultiRange;
import com.alipay.routeclient.UidRange;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneStatusEnum;
import com.alipay.zoneclient.internal.DefaultZone;
import com.alipay.zoneclient.internal.GroupRequestRoute;
import com.alipay.zoneclient.internal.UidRequestRoute;
import com.alipay.zoneclient.internal.WeightedRoundRobin;
import com.alipay.zoneclient.internal.disaster.DisasterInfo;
import com.alipay.zoneclient.internal.disaster.DisasterItem;
import com.alipay.zoneclient.internal.disaster.DisasterValue;
import com.alipay.zoneclient.internal.disaster.UidTypeEnum;
import com.alipay.zoneclient.support.VipZoneInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.util.CollectionUtils;

/**
 * 解析zoneinfo
 */
public class ZoneInfoParser {
    /**
     * Rule names that setRouts compares exactly, case included, against FlowRule.getRuleName to
     * choose the request route type.
     */
    public static final String RANDOM = "RANDOM";
    public static final String UID    = "UID";

    /**
     * Builds the route info for appName from the rule JSON; zoneColorMap is handed on unchanged to
     * every DefaultZone built here. Any failure during parsing comes out as a RuntimeException
     * wrapping the cause.
     */
    public static ZoneRouteInfo parse(String zoneInfoStr, String appName, Map<String, String> zoneColorMap) {
        if (StringUtil.isEmpty(zoneInfoStr)) {
            // This check sits outside the try, so an empty or null rule string throws this message
            // directly instead of the generic wrapper.
            throw new RuntimeException(
                "路由规则为空, zoneclinet初始化失败, 请用drm重新推送后,再打开路由开关!");
        }
        try {

            ZoneRouteInfo zoneRouteInfo = new ZoneRouteInfo(appName);

            // Only element 0 of the array is used, so the array must have at least one element.
            JSONArray listJSONArray = JSONArray.parseArray(zoneInfoStr);
            List<FlowRule> flowRules = new ArrayList<>();

            FlowRule flowRule = listJSONArray.getObject(0, FlowRule.class);
            flowRules.add(flowRule);

            // The order matters: domains and LDC data must be present before groups read them for
            // each zone, groups before DR rules look them up by name, and the local zone found by
            // parseFlowRuleGroup before the default czone, gzone and gray steps read it.
            parseDomain(zoneRouteInfo, flowRule.getDomain());
            parseLdc(zoneRouteInfo, flowRule.getLdc());
            parseFlowRuleGroup(zoneRouteInfo, flowRule.getFlowRuleGroupes());
            parseDrRule(zoneRouteInfo, flowRule.getDrRule());
            parseElasticInfo(zoneRouteInfo, flowRule.getElasticInfo());

            // 设置当前local机房的默认czone
            setDefaultCzone(zoneRouteInfo, zoneColorMap);

            // 设置当前local机房的默认gzone
            setDefaultGzone(zoneRouteInfo, zoneColorMap);

            // 解析灾备信息
            parseDisaster(zoneRouteInfo, flowRule.getDisasterInfo());

            // 解析灰度信息
            parseGrayInfo(zoneRouteInfo, flowRule.getGrayInfo(), zoneColorMap);

            // 解析扩展集群信息
            parseExtraInfo(zoneRouteInfo, flowRule.getExtraInfo(), zoneColorMap);

            // Runs after every other step so the route object is built from a fully populated
            // zoneRouteInfo.
            setRouts(zoneRouteInfo, flowRule);

            zoneRouteInfo.setVersion(flowRule.getVersion());
            zoneRouteInfo.setAppRule(flowRule.isAppRule());
            zoneRouteInfo.setFlowRules(flowRules);
            return zoneRouteInfo;
        } catch (Exception e) {
            // Also wraps the IllegalStateException raised when the local zone is not in any group,
            // and number or enum conversion errors from the disaster section.
            throw new RuntimeException("解析zoneInfo异常", e);
        }
    }

    /**
     * 解析域名信息
     * 
     * @param zoneRouteInfo
     * @param domainInfoMap
     */
    private static void parseDomain(ZoneRouteInfo zoneRouteInfo, Map<String, String> domainInfoMap) {
        // A null or empty map is skipped, leaving whatever domain map zoneRouteInfo already holds;
        // later steps read it with get per zone name.
        if (CollectionUtils.isEmpty(domainInfoMap)) {
            return;
        }
        zoneRouteInfo.setDomainInfoMap(domainInfoMap);
    }

    /**
     * 解析cityidcs信息
     * 
     * @param zoneRouteInfo
     * @param idcs
     */
    private static void parseLdc(ZoneRouteInfo zoneRouteInfo, List<CityIdcInfo> idcs) {
        if (CollectionUtils.isEmpty(idcs)) {
            return;
        }

        // The full city list is kept as is, while the loops below flatten it into lookups keyed by
        // IDC name and zone name.
        zoneRouteInfo.setIdcList(idcs);
        Map<String, IdcInfo> idcMap = zoneRouteInfo.getIdcMap();
        Map<String, VipZoneInfo> vipZoneMap = zoneRouteInfo.getVipZoneMap();
        Map<String, String> zoneStatusMap = zoneRouteInfo.getZoneStatusMap();
        for (CityIdcInfo cityIdc : idcs) {
            List<IdcInfo> idcInfos = cityIdc.getIdcs();
            if (CollectionUtils.isEmpty(idcInfos)) {
                continue;
            }
            for (IdcInfo idc : cityIdc.getIdcs()) {
                String idcName = idc.getName();
                // Each IDC gets a back link to its city, which setDefaultCzone later uses to
                // compare cities.
                idc.cityIdcInfoSet(cityIdc);
                idcMap.put(idcName, idc);
                List<IdcZoneInfo> zones = idc.getZones();
                if (CollectionUtils.isEmpty(zones)) {
                    continue;
                }
                for (IdcZoneInfo idcZone : zones) {
                    String zoneName = idcZone.getName();
                    // Status and VIP info are keyed by zone name alone, so a zone name listed
                    // under two IDCs keeps the values of the last one seen.
                    zoneStatusMap.put(zoneName, idcZone.getStatus());
                    vipZoneMap.put(zoneName, new VipZoneInfo(cityIdc.getName(), idcName, zoneName));
                }
            }
        }
    }

    /**
     * 解析分组信息，包括zone的信息
     * 
     * @param zoneRouteInfo
     * @param flowRuleGroups
     */
    private static void parseFlowRuleGroup(ZoneRouteInfo zoneRouteInfo,
                                           List<FlowRuleGroup> flowRuleGroups) {
        if (!CollectionUtils.isEmpty(flowRuleGroups)) {
            // All these maps are owned by zoneRouteInfo and filled in place; nothing is returned.
            Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);
            Map<Integer, String> uidMap = zoneRouteInfo.getUidMap();
            Map<Integer, String> markUidMap = zoneRouteInfo.getMarkUidMap();
            Map<Integer, String> elasticUidMap = zoneRouteInfo.getElasticUidMap();
            Map<Integer, String> markElasticUidMap = zoneRouteInfo.getMarkElasticUidMap();
            Map<String, IdcInfo> idcMap = zoneRouteInfo.getIdcMap();
            Map<String, String> domainMap = zoneRouteInfo.getDomainInfoMap();
            Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);
            Map<String, String> zoneStatusMap = zoneRouteInfo.getZoneStatusMap();

            for (FlowRuleGroup group : flowRuleGroups) {
                String groupName = group.getGroupName();
                groupMap.put(groupName, group);
                // Each group is registered and initialised before its uid ranges are read; since
                // putAll overwrites, a uid covered by two groups ends up mapped to the later
                // group.
                group.init();
                uidMap.putAll(buildUidMap(group.getUidMultiRange(), groupName));
                markUidMap.putAll(buildUidMap(group.getMarkUidMultiRange(), groupName));

                // Elastic uid maps are only built for groups flagged elastic; other groups leave
                // these maps untouched.
                if (group.getIsElastic()) {
                    // 构造弹性<uid,groupName>的映射
                    elasticUidMap.putAll(buildUidMap(group.getElsticUidMultiRange(), groupName));
                    markElasticUidMap.putAll(buildUidMap(group.getElasticMarkUidMultiRange(),
                        groupName));
                }

                for (ZoneInfo zone : group.getZones()) {
                    String zoneName = zone.getZoneName();
                    zone.zoneGroupSet(group);
                    zone.setAppName(zoneRouteInfo.getAppName());

                    // 是否为弹性
                    zone.setElastic(group.getIsElastic());

                    String idcName = zone.getIdcName();
                    // Only zones with a non-blank IDC name get their IDC, domain and status
                    // linked; the status comes from the map built by parseLdc.
                    if (StringUtil.isNotBlank(zone.getIdcName())) {
                        zone.zoneIdcSet(idcMap.get(idcName));
                        zone.zoneDomainSet(domainMap.get(zoneName));

                        zone.setStatus(zoneStatusMap.get(zoneName));
                    }

                    zoneMap.put(zoneName, zone);

                    //找到局部本机房zone
                    if (ConstantsStrategy.LOCAL_ZONE_NAME.equalsIgnoreCase(zoneName)) {
                        zoneRouteInfo.setCurGroup(group);
                        zoneRouteInfo.setCurZone(zone);
                    }
                }
            }
        }

        // Also reached when the group list is null or empty, so a rule without groups always fails
        // here.
        if (zoneRouteInfo.getCurGroup() == null) {
            throw new IllegalStateException("本zone:" + ConstantsStrategy.LOCAL_ZONE_NAME
                                            + "不在FlowRule里面!!!!");
        }
    }

    /** 通过userid区间构造uid map */
    private static Map<Integer, String> buildUidMap(UidMultiRange uidMultiRange, String groupName) {
        // Expands every range into one entry per uid, inclusive of both ends. For a range 0..2 the
        // result maps 0, 1 and 2 to groupName; for -1..1 it maps only 0 and 1, because -1 is
        // skipped.
        Map<Integer, String> uidMap = new HashMap<Integer, String>();
        List<UidRange> uidRanges = uidMultiRange.getListUidRange();
        // An empty or null range list yields an empty map, so the callers' putAll calls then add
        // nothing.
        if (CollectionUtils.isEmpty(uidRanges)) {
            return uidMap;
        }
        for (UidRange uidRange : uidRanges) {
            for (int uid = uidRange.getUidMinValue(); uid < uidRange.getUidMaxValue() + 1; uid++) {
                // 防止-1替换
                if (uid == -1) {
                    continue;
                }
                uidMap.put(uid, groupName);
            }
        }

        return uidMap;
    }

    /**
     * 解析灾备规则
     * 
     * @param zoneRouteInfo
     */
    private static void parseDrRule(ZoneRouteInfo zoneRouteInfo, List<DrRuleInfo> drRules) {
        if (CollectionUtils.isEmpty(drRules)) {
            return;
        }

        Map<String, DrRuleInfo> drRuleMap = zoneRouteInfo.getDrRuleMap();
        Map<Integer, String> defaultUidMap = zoneRouteInfo.getDefaultUidMap();
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);
        for (DrRuleInfo drRule : drRules) {

            // The rule's type code is attached to both DR entries below, alongside their LDR or
            // RDR role.
            DrCommonCode type = DrCommonCode.getCode(drRule.getType());
            String ldr = drRule.getLdr();
            String rdr = drRule.getRdr();
            String groupName = drRule.getName();
            String uidRange = drRule.getUidRange();

            // 构造LDR/RDR灾备信息
            List<DrMetaInfo> drInfos = new ArrayList<DrMetaInfo>();
            if (StringUtil.isNotBlank(ldr)) {
                drInfos.add(new DrMetaInfo(ldr, DrCommonCode.Ldr, type));
            }
            if (StringUtil.isNotBlank(rdr)) {
                drInfos.add(new DrMetaInfo(rdr, DrCommonCode.Rdr, type));
            }

            // Rules with a blank name are ignored entirely; a named rule is recorded even if no
            // group has that name, but only a matching group gets zones, elastic links and default
            // uids.
            if (StringUtil.isNotBlank(groupName)) {
                drRuleMap.put(groupName, drRule);
                // 所有的zone都需设置灾备信息
                if (groupMap.containsKey(groupName)) {
                    FlowRuleGroup ruleGroup = groupMap.get(groupName);
                    // 设置弹性的RDR对应的分组信息
                    setElasticCorrespondGroup(ruleGroup, rdr, groupMap);

                    for (ZoneInfo zone : ruleGroup.getZones()) {
                        zone.setDrInfo(drInfos);
                    }
                    // 构造默认的uid的映射
                    ruleGroup.setDefaultsStringUidRange(uidRange);
                    // The group turns the uid range string into its default range, which is then
                    // expanded like the other uid maps; a later rule overwrites shared uids.
                    defaultUidMap.putAll(buildUidMap(ruleGroup.getDefaultUidRange(), groupName));
                }
            }
        }
    }

    /**
     * 对于弹性分组，关联其RDR指向的源分组，并在源分组上记录对应的弹性分组
     * @param ruleGroup
     * @param rdr 被弹性指向的RDR分组，不一定是一个弹性分组
     * @param groupMap
     */
    private static void setElasticCorrespondGroup(FlowRuleGroup ruleGroup, String rdr,
                                            Map<String, FlowRuleGroup> groupMap) {
        // Non-elastic groups are left untouched. For an elastic group, rdr must name a group
        // already in groupMap.
        if (ruleGroup.getIsElastic()) {
            if (!groupMap.containsKey(rdr)) {
                throw new RuntimeException("没有找到弹性分组对应的源分组[" + rdr + "]的信息");
            }
            FlowRuleGroup sourceGroup = groupMap.get(rdr);
            List<FlowRuleGroup> elasticGroups = sourceGroup
                .getCorrespondElasticGroups();
            // The source group's list is created lazily and each elastic group is added at most
            // once, so repeated DR rules do not duplicate the link.
            if (null == elasticGroups) {
                elasticGroups = new ArrayList<>();
            }
            if (!elasticGroups.contains(ruleGroup)) {
                elasticGroups.add(ruleGroup);
            }
            sourceGroup.setCorrespondElasticGroups(elasticGroups);
            ruleGroup.setCorrespondSourceGroup(sourceGroup);
        }

    }

    /** 设置默认gzone */
    private static void setDefaultGzone(ZoneRouteInfo zoneRouteInfo,
                                        Map<String, String> zoneColorMap) {
        FlowRuleGroup curGroup = zoneRouteInfo.getCurGroup();
        ZoneInfo curZone = zoneRouteInfo.getCurZone();

        ZoneInfo gzone = null;
        // The current zone is used as the default gzone only when it is itself a gzone; otherwise
        // null is passed and the round robin supplies the choice.
        if (curZone.gzoneIs()) {
            gzone = curZone;
        }
        String defaultGzoneName = curGroup.getDefaultGzone();

        //查找gzone
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(false);
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);
        // The configured default is looked up first as a group name and then as a zone name, using
        // that zone's group. For example, if "G1" is not a group but a zone inside group "GZ", the
        // round robin covers all zones of "GZ".
        FlowRuleGroup gzoneGroup = groupMap.get(defaultGzoneName);
        if (gzoneGroup == null && zoneMap.containsKey(defaultGzoneName)) {
            gzoneGroup = zoneMap.get(defaultGzoneName).zoneGroupGet();
        }

        if (gzoneGroup == null) {
            // Neither a group nor a zone with that name exists, so parsing fails.
            throw new RuntimeException("defaultGzone:" + defaultGzoneName + "不存在!");
        }

        WeightedRoundRobin gweightedRoundRobin = getWeightedRoundRobin(gzoneGroup.getZones());
        zoneRouteInfo.setDefaultGZone(new DefaultZone(gzone, gweightedRoundRobin, zoneMap,
            zoneColorMap));
    }

    /** 就近设置默认czone */
    private static void setDefaultCzone(ZoneRouteInfo zoneRouteInfo,
                                        Map<String, String> zoneColorMap) {
        ZoneInfo curZone = zoneRouteInfo.getCurZone();
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(false);

        FlowRuleGroup czoneGroup = null;
        ZoneInfo czone = null;
        List<ZoneInfo> zones = new ArrayList<ZoneInfo>();

        //查询czone
        if (curZone.czoneIs()) { //如果当前是czone则直接设置czone信息
            czoneGroup = zoneRouteInfo.getCurGroup();
            zones = czoneGroup.getZones();
            czone = curZone;
        } else {
            //找到本机房
            IdcInfo curIdc = curZone.zoneIdcGet();

            //先查询本机房是否有czone
            for (IdcZoneInfo idczone : curIdc.getZones()) {
                // Non-czone zones of the local IDC are skipped; a running local zone also skips
                // czones still being built.
                if (!idczone.czoneIs()) {
                    continue;
                }

                if (ZoneStatusEnum.RUNNING.name().equals(curZone.getStatus())
                    && ZoneStatusEnum.BUILDING.name().equals(idczone.getStatus())) {
                    continue;
                }

                ZoneInfo zone = zoneMap.get(idczone.getName());

                //相同条件下czone优先设置非弹性
                if (zone.getRouteWeigth() > 0 && (czone == null || czone.isElastic())) {
                    czone = zone;
                    czoneGroup = zone.zoneGroupGet();
                    zones = czoneGroup.getZones();
                }
            }

            //查询同城机房
            if (czone == null) {
                String localCity = curIdc.cityIdcInfoGet().getName();
                for (Entry<String, FlowRuleGroup> groupEntry : zoneRouteInfo.getGroupMap(false)
                    .entrySet()) {

                    FlowRuleGroup group = groupEntry.getValue();
                    if (group == null || !group.cGroupIs() || group.getZones() == null) {
                        continue;
                    }
                    List<ZoneInfo> zoneInfos = group.getZones();
                    Iterator<ZoneInfo> iter = zoneInfos.iterator();
                    while (iter.hasNext()) {
                        ZoneInfo zone = iter.next();
                        if (ZoneStatusEnum.RUNNING.name().equals(curZone.getStatus())
                            && ZoneStatusEnum.BUILDING.name().equals(zone.getStatus())) {
                            // Zones still being built are removed from the group's own zone list
                            // through the iterator while the local zone is running, so later
                            // readers of that group no longer see them.
                            iter.remove();
                            continue;
                        }
                        String zoneCity = zone.zoneIdcGet().cityIdcInfoGet().getName();
                        if (zoneCity.equalsIgnoreCase(localCity)) {
                            //相同条件下czone优先设置非弹性
                            if (czoneGroup == null || czoneGroup.getIsElastic()) {
                                czoneGroup = group;
                                zones = zoneInfos;
                            }
                        }
                    }
                }
            }
        }

        // If no candidate was found, zones is still the empty list from the start, giving an empty
        // round robin.
        WeightedRoundRobin cweightedRoundRobin = getWeightedRoundRobin(zones);
        zoneRouteInfo.setDefaultCZone(new DefaultZone(czone, cweightedRoundRobin, zoneMap,
            zoneColorMap));
    }

    /**
     * 根据zone权重信息获得权重轮询组件
     * 
     * @param zones
     * @return
     */
    private static WeightedRoundRobin getWeightedRoundRobin(List<ZoneInfo> zones) {
        // putIfAbsent keeps the first weight seen for a zone name. For example, zones z1 with 10,
        // z2 with 0 and z1 with 5 give weights z1=10 and z2=0.
        ConcurrentMap<String, Integer> infoMaps = new ConcurrentHashMap<String, Integer>();
        for (ZoneInfo zone : zones) {
            infoMaps.putIfAbsent(zone.getZoneName(), zone.getRouteWeigth());
        }
        // 初始化权重轮询
        return new WeightedRoundRobin(infoMaps);
    }

    /** 设置路由规则 */
    private static void setRouts(ZoneRouteInfo zoneRouteInfo, FlowRule flowRule) {
        RequestRoute route = null;
        // Any rule name other than UID or RANDOM leaves the route null.
        if (UID.equals(flowRule.getRuleName())) {
            route = new UidRequestRoute(flowRule, zoneRouteInfo);
        } else if (RANDOM.equals(flowRule.getRuleName())) {
            route = new GroupRequestRoute(flowRule);
        }

        zoneRouteInfo.setRoute(route);
    }

    private static void parseDisaster(ZoneRouteInfo zoneRouteInfo, DisasterInfo disasterInfo) {
        Map<Boolean, Map<Integer, DisasterStatusEnum>> disasterStatusMap = zoneRouteInfo
            .getDisasterStatusMap();
        Map<Boolean, Map<Integer, DisasterStatusEnum>> markDisasterStatusMap = zoneRouteInfo
            .getMarkDisasterStatusMap();

        // A null disaster section leaves both status maps as zoneRouteInfo created them.
        if (disasterInfo != null) {
            Map<FlowTypeEnum, DisasterItem> disasterItemMap = disasterInfo.getDisasterItemMap();
            for (Entry<FlowTypeEnum, DisasterItem> entry : disasterItemMap.entrySet()) {
                // PRESS entries go into the mark map and every other flow type into the regular
                // map; each map is keyed by the Boolean from UidTypeEnum, then by uid.
                boolean isPress = entry.getKey() == FlowTypeEnum.PRESS;
                Map<Boolean, Map<Integer, DisasterStatusEnum>> statusMap = isPress ? markDisasterStatusMap
                    : disasterStatusMap;
                DisasterItem disasterItem = entry.getValue();
                Map<String, DisasterValue> disasterValueMap = disasterItem.getDisasterValueMap();
                for (Entry<String, DisasterValue> valueEntry : disasterValueMap.entrySet()) {
                    // valueOf throws for a key that is not a UidTypeEnum constant name, and
                    // Integer.valueOf below throws for a uid key that is not a number; parse wraps
                    // both.
                    Boolean isElastic = UidTypeEnum.valueOf(valueEntry.getKey()).getValue();
                    DisasterValue disasterValue = valueEntry.getValue();
                    Map<String, DisasterStatusEnum> uidStatusMap = disasterValue
                        .getUidDisasterStatusMap();
                    for (Entry<String, DisasterStatusEnum> uidStatusEntry : uidStatusMap.entrySet()) {
                        String uidStr = uidStatusEntry.getKey();
                        DisasterStatusEnum status = uidStatusEntry.getValue();
                        // The inner uid map is created on first use per Boolean key; a uid seen
                        // again overwrites its earlier status.
                        if (!statusMap.containsKey(isElastic)) {
                            statusMap.put(isElastic, new HashMap<Integer, DisasterStatusEnum>());
                        }
                        statusMap.get(isElastic).put(Integer.valueOf(uidStr), status);
                    }
                }
            }
        }
    }

    /** 解析灰度配置 */
    private static void parseGrayInfo(ZoneRouteInfo zoneRouteInfo, GrayInfo grayInfo, Map<String, String> zoneColorMap) {
        // A null section or an empty group list still installs an empty GrayRouteInfo, so a
        // GrayRouteInfo is set on every path through this method.
        if (grayInfo == null) {
            zoneRouteInfo
                .setGrayRouteInfo(new GrayRouteInfo());
            return;
        }

        List<FlowRuleGroup> groups = grayInfo.getGroups();
        if (CollectionUtils.isEmpty(groups)) {
            zoneRouteInfo
                .setGrayRouteInfo(new GrayRouteInfo());
            return;
        }
        // The local IDC name decides which gray gzone counts as local; it relies on
        // parseFlowRuleGroup having linked the current zone to its IDC.
        String idcName = zoneRouteInfo.getCurZone()
            .zoneIdcGet().getName();
        ZoneInfo defaultGzone = null;
        FlowRuleGroup gzoneGroup = null;
        Map<String, ZoneInfo> gzoneMap = new HashMap<>();

        // Gray groups and zones are registered in the maps obtained with the true flag, kept apart
        // from those the main rule filled with false.
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getZoneMap(true);
        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getGroupMap(true);
        Map<String, String> domainMap = zoneRouteInfo.getDomainInfoMap();
        Map<String, IdcInfo> idcMap = zoneRouteInfo.getIdcMap();

        GrayRouteInfo grayRouteInfo = new GrayRouteInfo();
        Map<Integer, String> grayUidMap = grayRouteInfo
            .getGrayUidMap();
        Map<Integer, String> grayMarkUidMap = grayRouteInfo
            .getGrayMarkUidMap();
        Map<Integer, String> grayElasticUidMap = grayRouteInfo
            .getGrayElasticUidMap();
        Map<Integer, String> grayMarkElasticUidMap = grayRouteInfo
            .getGrayMarkElasticUidMap();

        for (FlowRuleGroup group : groups) {
            String groupName = group.getGroupName();
            groupMap.put(groupName, group);
            group.init();
            for (ZoneInfo zone : group.getZones()) {
                String zoneName = zone.getZoneName();
                zone.zoneGroupSet(group);
                zone.setAppName(zoneRouteInfo.getAppName());
                // 是否为弹性
                zone.setElastic(group.getIsElastic());
                String zoneIdcName = zone.getIdcName();
                // Unlike the main groups, gray zones get their IDC and domain linked but no status
                // from the LDC data.
                if (StringUtil.isNotBlank(zoneIdcName)) {
                    zone.zoneIdcSet(idcMap.get(zoneIdcName));
                    zone.zoneDomainSet(domainMap.get(zoneName));
                }
                zoneMap.put(zoneName, zone);
                if (group.gGroupIs()) {
                    // 本机房
                    if (StringUtil.equals(idcName, zoneIdcName)) {
                        defaultGzone = zone;
                    }
                    gzoneMap.put(zoneName, zone);
                }
            }

            // Only R groups feed the gray uid maps; a group flagged both R and G takes this branch
            // and is not used as the gzone group, though its zones were already added to gzoneMap
            // above.
            if (group.rGroupIs()) {
                grayUidMap.putAll(buildUidMap(group.getUidMultiRange(), groupName));
                grayMarkUidMap.putAll(buildUidMap(group.getMarkUidMultiRange(), groupName));

                if (group.getIsElastic()) {
                    // 构造弹性<uid,groupName>的映射
                    grayElasticUidMap
                        .putAll(buildUidMap(group.getElsticUidMultiRange(), groupName));
                    grayMarkElasticUidMap.putAll(buildUidMap(group.getElasticMarkUidMultiRange(),
                        groupName));
                }
            } else if (group.gGroupIs()) {
                // With several G groups, the last one in the list supplies the round robin.
                gzoneGroup = group;
            }
        }

        // 初始化权重轮询
        // Without a G group the round robin is empty, so the default gzone gives no zone.
        WeightedRoundRobin gweightedRoundRobin = getWeightedRoundRobin(gzoneGroup == null ? new ArrayList<ZoneInfo>()
            : gzoneGroup.getZones());
        grayRouteInfo.setGrayDefaultGzone(new DefaultZone(defaultGzone, gweightedRoundRobin, gzoneMap,
            zoneColorMap));
        // 设置灰度规则信息
        zoneRouteInfo.setGrayRouteInfo(grayRouteInfo);
        // 解析灰度弹性信息
        ElasticInfo grayElasticInfo = grayInfo.getElasticInfo();
        // A missing gray elastic section is replaced by the ONLINE and PRESS defaults from
        // genElasticInfo.
        grayRouteInfo
            .setGrayElasticInfo(genElasticInfo(grayElasticInfo));

    }

    /** 解析扩展集群配置 */
    private static void parseExtraInfo(ZoneRouteInfo zoneRouteInfo,
                                       ExtraInfo extraInfo,
                                       Map<String, String> zoneColorMap) {
        if (extraInfo == null) {
            return;
        }
        // The extra cluster is parsed into its own ZoneRouteInfo; LDC data comes first because
        // parseExtraGroups links zones to IDCs from this object, and DR rules follow because they
        // look up its groups.
        ZoneRouteInfo extraRouteInfo = new ZoneRouteInfo();
        parseLdc(extraRouteInfo, extraInfo.getLdc());
        parseExtraGroups(zoneRouteInfo, extraRouteInfo, extraInfo, zoneColorMap);
        parseDrRule(extraRouteInfo, extraInfo.getDrRule());
        parseElasticInfo(extraRouteInfo, extraInfo.getElasticInfo());
        parseDisaster(extraRouteInfo, extraInfo.getDisasterInfo());
        zoneRouteInfo.setExtraRouteInfo(extraRouteInfo);
    }

    /**
     * Registers extra groups and zones both in the extra info's own maps and in the main info's
     * ext maps, while domains come from the main info.
     */
    private static void parseExtraGroups(ZoneRouteInfo zoneRouteInfo,
                                         ZoneRouteInfo extraRouteInfo,
                                         ExtraInfo extraInfo,
                                         Map<String, String> zoneColorMap) {
        List<FlowRuleGroup> groups = extraInfo.getGroups();
        if (CollectionUtils.isEmpty(groups)) {
            return;
        }
        Map<String, ZoneInfo> gzoneMap = new HashMap<>();
        ZoneInfo defaultGzone = null;
        FlowRuleGroup gzoneGroup = null;

        Map<Integer, String> extUidMap = extraRouteInfo.getUidMap();
        Map<Integer, String> extMarkUidMap = extraRouteInfo.getMarkUidMap();
        Map<Integer, String> extElasticUidMap = extraRouteInfo.getElasticUidMap();
        Map<Integer, String> extMarkElasticUidMap = extraRouteInfo.getMarkElasticUidMap();
        Map<String, FlowRuleGroup> extGroupMap = extraRouteInfo.getGroupMap(false);
        Map<String, ZoneInfo> extZoneMap = extraRouteInfo.getZoneMap(false);
        // IDC lookups use the extra info's LDC data, not the main one.
        Map<String, IdcInfo> idcMap = extraRouteInfo.getIdcMap();

        Map<String, FlowRuleGroup> groupMap = zoneRouteInfo.getExtGroupMap();
        Map<String, ZoneInfo> zoneMap = zoneRouteInfo.getExtZoneMap();
        Map<String, String> domainMap = zoneRouteInfo.getDomainInfoMap();

        for (FlowRuleGroup group : groups) {
            String groupName = group.getGroupName();
            extGroupMap.put(groupName, group);
            // 扩展集群的分组信息需要记录在ext的groupMap上
            groupMap.put(groupName, group);
            group.init();
            extUidMap.putAll(buildUidMap(group.getUidMultiRange(), groupName));
            extMarkUidMap.putAll(buildUidMap(group.getMarkUidMultiRange(), groupName));

            if (group.getIsElastic()) {
                // 构造弹性<uid,groupName>的映射
                extElasticUidMap.putAll(buildUidMap(group.getElsticUidMultiRange(), groupName));
                extMarkElasticUidMap.putAll(buildUidMap(group.getElasticMarkUidMultiRange(),
                    groupName));
            }

            // Extra zones get their IDC and domain linked but no status.
            for (ZoneInfo zone : group.getZones()) {
                String zoneName = zone.getZoneName();
                zone.zoneGroupSet(group);
                zone.setAppName(zoneRouteInfo.getAppName());
                // 是否为弹性
                zone.setElastic(group.getIsElastic());

                String idcName = zone.getIdcName();
                if (StringUtil.isNotBlank(zone.getIdcName())) {
                    zone.zoneIdcSet(idcMap.get(idcName));
                    zone.zoneDomainSet(domainMap.get(zoneName));
                }
                extZoneMap.put(zoneName, zone);
                zoneMap.put(zoneName, zone);

                if (group.gGroupIs()) {
                    gzoneMap.put(zoneName, zone);
                }
            }
            if (group.gGroupIs()) {
                gzoneGroup = group;
            }
        }
        // 初始化权重轮询
        // Without a G group the round robin is empty, so the default gzone gives no zone.
        WeightedRoundRobin gweightedRoundRobin = getWeightedRoundRobin(gzoneGroup == null ? new ArrayList<ZoneInfo>()
            : gzoneGroup.getZones());
        // defaultGzone is not assigned anywhere in this method and is passed as null, so the extra
        // default gzone relies only on the round robin over the last G group.
        extraRouteInfo.setDefaultGZone(new DefaultZone(defaultGzone, gweightedRoundRobin, gzoneMap,
            zoneColorMap));

    }

    /** 解析弹性规则 */
    private static void parseElasticInfo(ZoneRouteInfo zoneRouteInfo, ElasticInfo elasticInfo) {
        // The main rule's elastic info always ends up non-null through genElasticInfo.
        zoneRouteInfo.setElasticInfo(genElasticInfo(elasticInfo));
    }

    /**
     * A missing elastic section becomes an ElasticInfo with empty ElasticValue entries for ONLINE
     * and PRESS; a given section is returned unchanged, with no defaults added for missing keys.
     */
    private static ElasticInfo genElasticInfo(ElasticInfo elasticInfo) {
        if (null == elasticInfo) {
            elasticInfo = new ElasticInfo();
            Map<String, ElasticValue> elasticValueMap = new HashMap<>();
            elasticValueMap.put(FlowTypeEnum.ONLINE.name(), new ElasticValue());
            elasticValueMap.put(FlowTypeEnum.PRESS.name(), new ElasticValue());
            elasticInfo.setElasticValueMap(elasticValueMap);
        }

        return elasticInfo;
    }

    public static void main(String[] args) {
    }
}
