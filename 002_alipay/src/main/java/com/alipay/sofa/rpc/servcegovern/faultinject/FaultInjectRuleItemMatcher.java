/*
 * Finds the fault-inject rule item that applies to a request by trying three map keys, from most
 * to least specific: the exact method, any method of the service, then a global entry. Each key
 * ends with the traffic code and ":r". At each level the rule's items are checked in list order.
 * The first item whose traffic conditions hold is logged and returned; a miss falls through to the
 * next level.
 */
package com.alipay.sofa.rpc.servcegovern.faultinject;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.faultinject.model.FaultInjectRule;
import com.alipay.sofa.rpc.servcegovern.faultinject.model.FaultInjectRuleItem;
import com.alipay.sofa.rpc.servcegovern.model.Action;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;
import com.alipay.sofa.rpc.servcegovern.utils.DataIdUtils;
import com.alipay.sofa.rpc.servcegovern.utils.ServiceGovLogUtils;
import com.alipay.sofa.rpc.servcegovern.utils.TrafficConditionUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class FaultInjectRuleItemMatcher {

    public static FaultInjectRuleItem match(SofaRequest request,
                                       Map<String, FaultInjectRule> faultInjectRuleMap,
                                       TrafficType trafficType) {
        // A null map means no rules are loaded, so nothing matches.
        if (faultInjectRuleMap == null) {
            return null;
        }

        // With dataId D, method sayHi and outbound traffic, the keys tried are "D.sayHi:o:r",
        // "D.*:o:r" and "*.*:o:r".
        String dataId = DataIdUtils.buildDataId(request);

        // 1. 标准
        String resourceSuffix = ":" + trafficType.getCode() + ":r";
        String requestResourceId = dataId + "." + request.getMethodName()
                + resourceSuffix;
        FaultInjectRule matchedRule = faultInjectRuleMap.get(requestResourceId);
        // A rule that exists but has no matching item does not stop the search; the next level is
        // still tried.
        if (matchedRule != null) {
            FaultInjectRuleItem matchedRuleItem =
                    matchedTrafficCondition(request, matchedRule, trafficType);
            if (matchedRuleItem != null) {
                return matchedRuleItem;
            }
        }

        // 2. 消费方/服务提供方粒度
        requestResourceId = dataId + ".*" + resourceSuffix;
        matchedRule = faultInjectRuleMap.get(requestResourceId);
        if (matchedRule != null) {
            FaultInjectRuleItem matchedRuleItem =
                    matchedTrafficCondition(request, matchedRule, trafficType);
            if (matchedRuleItem != null) {
                return matchedRuleItem;
            }
        }

        // 3. 全局默认规则
        requestResourceId = "*.*" + resourceSuffix;
        matchedRule = faultInjectRuleMap.get(requestResourceId);
        if (matchedRule != null) {
            FaultInjectRuleItem matchedRuleItem =
                    matchedTrafficCondition(request, matchedRule, trafficType);
            if (matchedRuleItem != null) {
                return matchedRuleItem;
            }
        }

        return null;
    }

    private static FaultInjectRuleItem matchedTrafficCondition(SofaRequest request,
                                                         FaultInjectRule rule,
                                                         TrafficType trafficType) {
        List<FaultInjectRuleItem> items = rule.getFaultInjectRuleItems();
        if (items == null || items.isEmpty()) {
            return null;
        }

        for (FaultInjectRuleItem item : items) {
            // A fresh list per item keeps entries collected while testing a failed item out of the
            // logged event.
            List<KVPair> logContext = Lists.newArrayList();
            if (TrafficConditionUtils.isMatched(item.getTrafficConditions(),
                    logContext, request, trafficType)) {
                logEvent(logContext, item);
                return item;
            }
        }

        return null;
    }

    private static void logEvent(List<KVPair> logContext,
                          FaultInjectRuleItem item) {
        // The action type is added only when an action exists; the event is logged with the
        // default log configuration.
        Action action = item.getAction();

        if (action != null) {
            logContext.add(new KVPair("action", action.getType()));
        }

        ServiceGovLogUtils.logFaultInjectEvent(logContext,
                LogConfig.DEFAULT_LOG_CONFIG);
    }
}
