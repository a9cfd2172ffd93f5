/*
 * Supplies the router rules for an app name or a service data id in one traffic direction.
 */
package com.alipay.sofa.rpc.servcegovern.router.rule;

import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.router.model.RouterRule;

import java.util.List;

public interface RouterRuleManager {

    List<RouterRule> getAppRouterRules(String appName, TrafficType trafficType);

    List<RouterRule> getServiceRouterRules(String dataId, TrafficType trafficType);
}
