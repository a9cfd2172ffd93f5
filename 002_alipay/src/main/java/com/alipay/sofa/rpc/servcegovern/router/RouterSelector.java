/*
 * Narrows a provider list for one outbound request using router rules. select walks the rules in
 * order and skips any whose conditions do not match the request. For a matching rule it draws a
 * destination by weight and keeps only the providers whose attributes satisfy every condition of
 * that destination. The first non-empty filtered list is returned; otherwise fault protection and
 * the fallback flag decide whether more destinations or later rules are tried, and the unfiltered
 * list is the final result. A single shared instance holds the Random used for the draws.
 */
package com.alipay.sofa.rpc.servcegovern.router;

import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.model.BaseCondition;
import com.alipay.sofa.rpc.servcegovern.router.model.Destination;
import com.alipay.sofa.rpc.servcegovern.router.model.RouterRule;
import com.alipay.sofa.rpc.servcegovern.utils.OperationUtils;
import com.alipay.sofa.rpc.servcegovern.utils.TrafficConditionUtils;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 根据路由规则筛选地址
 *
 */
public class RouterSelector {

    private static final Logger logger = LoggerFactory.getLogger(RouterSelector.class);

    private Random random = new Random();

    private static RouterSelector instance = new RouterSelector();

    private RouterSelector() {
    }

    public static RouterSelector getInstance() {
        return instance;
    }

    public List<ProviderInfo> select(SofaRequest request, List<RouterRule> routerRules,
                                     List<ProviderInfo> providerInfos) {
        if (routerRules == null || routerRules.isEmpty()) {
            return providerInfos;
        }
        for (RouterRule routerRule : routerRules) {
            List<BaseCondition> conditions = routerRule.getConditions();
            boolean isMatched = TrafficConditionUtils.isMatched(conditions, null,
                    request, TrafficType.OUTBOUND);
            if (!isMatched) {
                continue;
            }
            // Copied into a fresh linked list so that destinations yielding no providers can be
            // removed for this request without touching the rule's own list.
            List<Destination> destinations = Lists.newLinkedList(routerRule.getDestinations());
            // Only a faultProtection value of 1 lets the loop drop an empty destination and draw
            // again from the rest; any other value stops after the first empty draw.
            boolean faultProtection = routerRule.getFaultProtection() == 1;
            while (!destinations.isEmpty()) {
                Destination destination = selectDestination(destinations);
                if (destination == null) {
                    break;
                }
                List<ProviderInfo> filteredProviderInfos = filteredProviderByDestination(destination, providerInfos);
                if (!filteredProviderInfos.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Filter provider by router rule. providers = {}", filteredProviderInfos);
                    }
                    return filteredProviderInfos;
                }
                logger.warn("Provider is empty after filtered by destination. destination = {}", destination);
                if (!faultProtection) {
                    break;
                }
                destinations.remove(destination);
            }
            logger.warn("All destination have no providers for router rule. rule = {}", routerRule);
            // A fallback of 0 returns the full provider list at once; any other value moves on to
            // the next matching rule, and after the last rule the full list is returned too.
            if (routerRule.getFallback() == 0) {
                return providerInfos;
            }
        }
        return providerInfos;
    }

    private Destination selectDestination(List<Destination> destinations) {
        if (destinations == null || destinations.isEmpty()) {
            return null;
        }
        int weightSum = 0;
        boolean isWeightSame = true;
        int size = destinations.size();
        for (int i = 0; i < size; ++i) {
            int weight = destinations.get(i).getWeight();
            weightSum += weight;
            if (isWeightSame && i > 0 && weight != destinations.get(i - 1).getWeight()) {
                isWeightSame = false;
            }
        }

        /*
         * Weighted random pick when the weights differ and their sum is positive; otherwise
         * a destination is picked uniformly at random.
         */
        if (weightSum > 0 && !isWeightSame) {
            // Picks a point in [0, weightSum) and returns the first destination whose running
            // weight total passes it; with weights 1 and 3, point 0 selects the first and points 1
            // to 3 select the second, so a zero weight is never chosen here.
            int randomIndex = random.nextInt(weightSum);
            int randomSum = 0;
            for (Destination destination : destinations) {
                randomSum += destination.getWeight();
                if (randomSum > randomIndex) {
                    return destination;
                }
            }
            return null;
        } else {
            return destinations.get(random.nextInt(size));
        }
    }

    private List<ProviderInfo> filteredProviderByDestination(Destination destination,
                                                             List<ProviderInfo> sourceProviderInfos) {
        // A provider is kept only if every condition matches the provider attribute named by the
        // condition's field; all conditions are checked even after one fails.
        List<ProviderInfo> filteredProviderInfos = Lists.newLinkedList();
        List<BaseCondition> destConditions = destination.getDestination();
        for (ProviderInfo providerInfo : sourceProviderInfos) {
            boolean matched = true;
            for (BaseCondition condition : destConditions) {
                String field = condition.getField();
                String operation = condition.getOperation();
                List<String> expectValue = condition.getValue();
                if (!OperationUtils.match(providerInfo.getAttr(field), operation, expectValue)) {
                    matched = false;
                }
            }
            if (matched) {
                filteredProviderInfos.add(providerInfo);
            }
        }
        return filteredProviderInfos;
    }
}
