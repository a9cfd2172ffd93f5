/*
 * Contract for feeding updated routing data in: initialization, optionally from another URL, plus
 * setters that take raw strings for zones, rules, scopes, color and keys.
 */
package com.alipay.routeclient;

/**
 * 数据更新
 *
 */
public interface RouteCoordinator {

    void init();

    void init(String otherUrl);

    void setZoneInfo(String domain);

    public void setRpcRouteByGroupWeight(String rule);

    void setWhiteListRPCLoadTest(String ruleStr);

    void setIdcDomainScope(String scopeZone);

    void setIdcDomainSwitch(String scopeZone);

    public void setZoneColor(String zoneColor);

    public void setGrayKey(String grayKey);

    public void setElasticRuleVersion(String rule);

}
