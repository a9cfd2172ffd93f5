/*
 * Holds one parsed snapshot of an application's routing configuration: flow rules, domain-to-city
 * and IDC tables, uid-keyed zone and eid maps, disaster status tables, gray routing data and the
 * currently chosen group and zone. Most collections start empty so callers can fill them through
 * the references the getters return. Those getters hand back the live fields, not copies, so
 * writes through them change this object. Group and zone lookups are delegated to GroupMapHolder
 * and ZoneMapHolder, which keep normal, gray and extra entries apart. A second instance can be
 * chained through extraRouteInfo.
 */
package com.alipay.zoneclient.internal.parser;

import com.alipay.routeclient.CityIdcInfo;
import com.alipay.routeclient.DisasterStatusEnum;
import com.alipay.routeclient.DrRuleInfo;
import com.alipay.routeclient.ElasticInfo;
import com.alipay.routeclient.FlowRule;
import com.alipay.routeclient.FlowRuleGroup;
import com.alipay.routeclient.GrayRouteInfo;
import com.alipay.routeclient.GroupMapHolder;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.RequestRoute;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneMapHolder;
import com.alipay.zoneclient.internal.DefaultZone;
import com.alipay.zoneclient.support.VipZoneInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZoneRouteInfo {

    private String                                      appName;
    private boolean                                     isAppRule;
    private String                                      version;
    /**
     * Unlike the other collections, flowRules starts null, so getFlowRules() returns null until
     * setFlowRules is called.
     */
    private List<FlowRule>                              flowRules;
    private Map<String/* domainName */, String/* cityName */> domainInfoMap                = new HashMap<String, String>();
    private List<CityIdcInfo> idcList       = new ArrayList<CityIdcInfo>();
    /**
     * idcMap and vipZoneMap have no setters; they can only be filled through the maps returned by
     * their getters.
     */
    private Map<String/* idcName */, IdcInfo>           idcMap                            = new HashMap<String, IdcInfo>();
    private Map<String/* zoneName */, VipZoneInfo>      vipZoneMap                        = new HashMap<String, VipZoneInfo>();
    private GroupMapHolder                              groupMapHolder                    = new GroupMapHolder();
    private ZoneMapHolder                               zoneMapHolder                     = new ZoneMapHolder();
    private Map<String, DrRuleInfo>                     drRuleMap                         = new HashMap<String, DrRuleInfo>();
    /**
     * The uid-keyed maps use Integer keys. The mark variants parallel elasticUidMap and uidMap and
     * are kept as separate maps.
     */
    private Map<Integer/* uid */, String/* eid */>      elasticUidMap                     = new HashMap<Integer, String>();
    private Map<Integer/* markUid */, String/* eid */>  markElasticUidMap                = new HashMap<Integer, String>();
    private Map<Integer/* defaultuid */, String/* eid */>  defaultUidMap                  = new HashMap<Integer, String>();
    private Map<Integer/* uid */, String/* shardingZone */> uidMap                        = new HashMap<Integer, String>();
    private Map<Integer/* markUid */, String/* markedZone */> markUidMap                      = new HashMap<Integer, String>();
    private Map<String/* zone */, String/* deployMode */> zoneStatusMap                    = new HashMap<String, String>();
    private GrayRouteInfo                               grayRouteInfo;
    /**
     * The outer map starts empty, so a caller must put an inner map under true or false before
     * adding entries; looking up a key not yet added returns null.
     */
    private Map<Boolean/* isMake */, Map<Integer, DisasterStatusEnum>> disasterStatusMap = new HashMap<Boolean, Map<Integer, DisasterStatusEnum>>();
    private Map<Boolean/* isMake */, Map<Integer, DisasterStatusEnum>> markDisasterStatusMap = new HashMap<Boolean, Map<Integer, DisasterStatusEnum>>();
    private RequestRoute                                route;
    private ElasticInfo                                 elasticInfo;
    private FlowRuleGroup                               curGroup;
    private ZoneInfo                                    curZone;
    private DefaultZone                                 defaultCZone;
    private DefaultZone                                 defaultGZone;
    
    /**
     * Null until setExtraRouteInfo is called.
     */
    private ZoneRouteInfo                               extraRouteInfo;
    
    public ZoneRouteInfo() {
        
    }
    
    public ZoneRouteInfo(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public boolean isAppRule() {
        return isAppRule;
    }

    public void setAppRule(boolean isAppRule) {
        this.isAppRule = isAppRule;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<FlowRule> getFlowRules() {
        return flowRules;
    }

    public void setFlowRules(List<FlowRule> flowRules) {
        this.flowRules = flowRules;
    }

    public Map<String, String> getDomainInfoMap() {
        return domainInfoMap;
    }

    /**
     * Replaces the whole map, so a reference obtained earlier from getDomainInfoMap no longer
     * reflects this object's state.
     */
    public void setDomainInfoMap(Map<String, String> domainInfoMap) {
        this.domainInfoMap = domainInfoMap;
    }

    public List<CityIdcInfo> getIdcList() {
        return idcList;
    }

    public void setIdcList(List<CityIdcInfo> idcList) {
        this.idcList = idcList;
    }

    public Map<String, IdcInfo> getIdcMap() {
        return idcMap;
    }

    public Map<String, VipZoneInfo> getVipZoneMap() {
        return vipZoneMap;
    }
    
    /**
     * 已经区分了正常、灰度
     * @param isGray
     * @return
     */
    public Map<String, FlowRuleGroup> getGroupMap(boolean isGray) {
        return groupMapHolder.getGroupMap(isGray);
    }

    public Map<String, FlowRuleGroup> getGroupMap(int inGray) {
        return groupMapHolder.getGroupMap(inGray);
    }
    
    /**
     * 获取扩展的groups
     * @return
     */
    public Map<String, FlowRuleGroup> getExtGroupMap() {
        return groupMapHolder.getExtraGroupMap();
    }
    
    /**
     * 合并正常、灰度及扩展的zones
     * @return
     */
    public Map<String, ZoneInfo> getZoneMap() {
        // Builds a new map on each call. The later putAll calls overwrite earlier ones for the
        // same zone name, so extra beats gray and gray beats normal. For example, if zone "A" is
        // present in both the normal and gray maps, the gray ZoneInfo is returned. Changes to the
        // returned map do not reach the holder, but the ZoneInfo objects in it are shared.
        Map<String, ZoneInfo> map = new HashMap<String, ZoneInfo>();
        map.putAll(zoneMapHolder.getZoneMap(false));
        map.putAll(zoneMapHolder.getZoneMap(true));
        //获取扩展的zones
        map.putAll(zoneMapHolder.getExtraZoneMap());
        return map;
    }

    public Map<String, ZoneInfo> getZoneMap(boolean isGray) {
        return zoneMapHolder.getZoneMap(isGray);
    }

    /**
     * 获取扩展的zones
     * @return
     */
    public Map<String, ZoneInfo> getExtZoneMap() {
        return zoneMapHolder.getExtraZoneMap();
    }
    
    public Map<String, DrRuleInfo> getDrRuleMap() {
        return drRuleMap;
    }

    public Map<Integer, String> getElasticUidMap() {
        return elasticUidMap;
    }

    public Map<Integer, String> getMarkElasticUidMap() {
        return markElasticUidMap;
    }
    
    public Map<Integer, String> getDefaultUidMap() {
        return defaultUidMap;
    }

    public Map<Integer, String> getUidMap() {
        return uidMap;
    }

    public Map<Integer, String> getMarkUidMap() {
        return markUidMap;
    }

    public ElasticInfo getElasticInfo() {
        return elasticInfo;
    }

    public void setElasticInfo(ElasticInfo elasticInfo) {
        this.elasticInfo = elasticInfo;
    }

    public RequestRoute getRoute() {
        return route;
    }

    public void setRoute(RequestRoute route) {
        this.route = route;
    }

    public FlowRuleGroup getCurGroup() {
        return curGroup;
    }

    public void setCurGroup(FlowRuleGroup curGroup) {
        this.curGroup = curGroup;
    }

    public ZoneInfo getCurZone() {
        return curZone;
    }

    public void setCurZone(ZoneInfo curZone) {
        this.curZone = curZone;
    }

    public DefaultZone getDefaultCZone() {
        return defaultCZone;
    }

    public void setDefaultCZone(DefaultZone defaultCZone) {
        this.defaultCZone = defaultCZone;
    }

    public DefaultZone getDefaultGZone() {
        return defaultGZone;
    }

    public void setDefaultGZone(DefaultZone defaultGZone) {
        this.defaultGZone = defaultGZone;
    }

    public Map<String, String> getZoneStatusMap() {
        return zoneStatusMap;
    }

    public Map<Boolean, Map<Integer, DisasterStatusEnum>> getDisasterStatusMap() {
        return disasterStatusMap;
    }

    public Map<Boolean, Map<Integer, DisasterStatusEnum>> getMarkDisasterStatusMap() {
        return markDisasterStatusMap;
    }

    public GrayRouteInfo getGrayRouteInfo() {
        return grayRouteInfo;
    }

    public void setGrayRouteInfo(GrayRouteInfo grayRouteInfo) {
        this.grayRouteInfo = grayRouteInfo;
    }

    public ZoneMapHolder getZoneMapHolder() {
        return zoneMapHolder;
    }

    /**
     * Replacing the holder changes what every zone getter reads from then on, including the merged
     * getZoneMap().
     */
    public void setZoneMapHolder(ZoneMapHolder zoneMapHolder) {
        this.zoneMapHolder = zoneMapHolder;
    }

    public GroupMapHolder getGroupMapHolder() {
        return groupMapHolder;
    }

    public void setGroupMapHolder(GroupMapHolder groupMapHolder) {
        this.groupMapHolder = groupMapHolder;
    }

    public ZoneRouteInfo getExtraRouteInfo() {
        return extraRouteInfo;
    }

    public void setExtraRouteInfo(ZoneRouteInfo extraRouteInfo) {
        this.extraRouteInfo = extraRouteInfo;
    }

}
