/*
 * Mutable settings holder for building a route strategy: application identity, VIP list and
 * callback, zone rule callbacks, zone management URLs, rule text and tenancy fields. Apart from
 * the strategy class name, every field starts null, and the accessors only store and return
 * values, with no validation or copying. RouteStrategyFactory.creatZoneRouteStrategy and
 * RouteStrategyGetter.getRouteStrategy both take an instance of this class as their input.
 */
package com.alipay.routeclient;

import com.alipay.routeclient.api.VipAddressCallback;
import com.alipay.routeclient.api.ZoneRuleUpdateCallback;

import java.util.List;

public class RouteStrategyConfig {

    /**
     * Holds a fully qualified class name and is the only field with a preset value, so a config
     * that never calls setRouteStratgyClass still names a strategy class.
     */
    private String routeStratgyClass = "com.alipay.zoneclient.internal.DefaultZoneRouteStrategy";

    private String appName;

    private String vipList;

    private VipAddressCallback vipAddressCallback;

    /**
     * The list reference is stored as given; nothing copies it or substitutes an empty list, so it
     * stays null when unset.
     */
    private List<ZoneRuleUpdateCallback> zoneRuleUpdateCallbacks;

    /**
     * The single URL and the "all" URL are separate fields, and each getter returns only what its
     * own setter stored.
     */
    private String zonemngUrl;

    private String ruleHomeConf;

    private String zonemngAllUrl;

    /**
     * Both rule fields hold raw text; nothing in this class parses them.
     */
    private String elasticRuleStr;

    private String decisionRuleStr;

    /**
     * Null unless set; no fallback zone is derived here.
     */
    private String defaultLocalZone;

    private String instanceId;

    private String tenant;

    private String workspace;

    public String getVipList() {
        return vipList;
    }

    public void setVipList(String vipList) {
        this.vipList = vipList;
    }

    public String getRouteStratgyClass() {
        return routeStratgyClass;
    }

    public void setRouteStratgyClass(String routeStratgyClass) {
        this.routeStratgyClass = routeStratgyClass;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public VipAddressCallback getVipAddressCallback() {
        return vipAddressCallback;
    }

    public void setVipAddressCallback(VipAddressCallback vipAddressCallback) {
        this.vipAddressCallback = vipAddressCallback;
    }

    public String getZonemngUrl() {
        return zonemngUrl;
    }

    public void setZonemngUrl(String zonemngUrl) {
        this.zonemngUrl = zonemngUrl;
    }

    public String getRuleHomeConf() {
        return ruleHomeConf;
    }

    public void setRuleHomeConf(String ruleHomeConf) {
        this.ruleHomeConf = ruleHomeConf;
    }

    public String getZonemngAllUrl() {
        return zonemngAllUrl;
    }

    public void setZonemngAllUrl(String zonemngAllUrl) {
        this.zonemngAllUrl = zonemngAllUrl;
    }

    public String getElasticRuleStr() {
        return elasticRuleStr;
    }

    public void setElasticRuleStr(String elasticRuleStr) {
        this.elasticRuleStr = elasticRuleStr;
    }

    public String getDecisionRuleStr() {
        return decisionRuleStr;
    }

    public void setDecisionRuleStr(String decisionRuleStr) {
        this.decisionRuleStr = decisionRuleStr;
    }

    public List<ZoneRuleUpdateCallback> getZoneRuleUpdateCallbacks() {
        return zoneRuleUpdateCallbacks;
    }

    public void setZoneRuleUpdateCallbacks(List<ZoneRuleUpdateCallback> zoneRuleUpdateCallbacks) {
        this.zoneRuleUpdateCallbacks = zoneRuleUpdateCallbacks;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getWorkspace() {
        return workspace;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public String getDefaultLocalZone() {
        return defaultLocalZone;
    }

    public void setDefaultLocalZone(String defaultLocalZone) {
        this.defaultLocalZone = defaultLocalZone;
    }
}
