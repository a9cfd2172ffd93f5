/*
 * Consumer-side router that filters the provider list for each call by governance router rules.
 * needToLoad records the consumer's app name and enables the router only for subscribed consumers
 * without a direct URL. route then checks that app's router switch, gathers the rules for the
 * target service and for the providers' app, and hands them with the providers to RouterSelector.
 * The providers' app name is derived from provider attributes and cached per service for an hour,
 * with a marker value standing for none or several apps.
 */
package com.alipay.sofa.rpc.servcegovern.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.servcegovern.drm.GovernanceDrmConfig;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.router.model.RouterRule;
import com.alipay.sofa.rpc.servcegovern.router.rule.DrmRouterRuleManager;
import com.alipay.sofa.rpc.servcegovern.router.rule.RouterRuleManager;
import com.alipay.sofa.rpc.servcegovern.utils.DataIdUtils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于规则的服务筛选
 *
 */
@AutoActive(consumerSide = true)
@Extension(value = "serviceGovRouter",
        order = -16100,
        override = true)
public class ServiceGovRouter extends Router {

    private static final Logger logger = LoggerFactory.getLogger(ServiceGovRouter.class);

    /**
     * Marker cached when no single provider app can be found; isLegalAppName rejects it, so
     * app-level rules are then skipped.
     */
    private static final String INVALID_APP_NAME = "invalidAppName";

    private Cache<String, String> serviceProviderAppNameCache =
            CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();

    private RouterRuleManager routerRuleManager = DrmRouterRuleManager.getInstance();

    private RouterSelector routerSelector = RouterSelector.getInstance();

    private String appName;

    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        // Stores the app name as a side effect; route reads this field to find the router switch.
        appName = consumerBootstrap.getConsumerConfig().getAppName();
        if (StringUtils.isBlank(appName)) {
            return false;
        }
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        return StringUtils.isEmpty(consumerConfig.getDirectUrl()) && consumerConfig.isSubscribe();
    }

    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {
        if (CommonUtils.isEmpty(providerInfos)) {
            return providerInfos;
        }
        if (!GovernanceDrmConfig.getInstance(appName).isRouterSwitch()) {
            return providerInfos;
        }
        List<RouterRule> serviceRouterRules = getRouterRules(request, providerInfos);
        return routerSelector.select(request, serviceRouterRules, providerInfos);
    }

    private List<RouterRule> getRouterRules(SofaRequest request, List<ProviderInfo> providerInfos) {
        // Service rules are added before app rules, so RouterSelector tries them first; a null
        // result from the manager, as before any rule has been received, adds nothing.
        List<RouterRule> allRouterRules = Lists.newLinkedList();
        String serviceName = request.getTargetServiceUniqueName();
        String dataId = DataIdUtils.buildDataId(request);
        List<RouterRule> serviceRouterRules = routerRuleManager.getServiceRouterRules(dataId, TrafficType.OUTBOUND);
        if (serviceRouterRules != null) {
            allRouterRules.addAll(serviceRouterRules);
        }
        String providerAppName = getProviderAppName(serviceName, providerInfos);
        if (isLegalAppName(providerAppName)) {
            List<RouterRule> appRouterRules = routerRuleManager.getAppRouterRules(providerAppName, TrafficType.OUTBOUND);
            if (appRouterRules != null) {
                allRouterRules.addAll(appRouterRules);
            }
        }
        return allRouterRules;
    }

    private String getProviderAppName(String serviceName, List<ProviderInfo> providerInfos) {
        // A cached name, including the invalid marker, is reused until it expires an hour after
        // being written, even if the provider list changes in the meantime.
        String appName = serviceProviderAppNameCache.getIfPresent(serviceName);
        if (appName != null) {
            return appName;
        }

        // Providers with a blank appName attribute are ignored; two different names among the
        // rest, for example A and B, yield the marker, and finding no name at all yields it too.
        for (ProviderInfo providerInfo : providerInfos) {
            String providerAppName = providerInfo.getAttr("appName");
            if (StringUtils.isBlank(providerAppName)) {
                continue;
            }
            if (appName == null) {
                appName = providerAppName;
            } else if (!StringUtils.equals(appName, providerAppName)) {
                logger.warn("More than one app providers for services. So app's router disabled. service = " + serviceName);
                appName = INVALID_APP_NAME;
                break;
            }
        }
        if (appName == null) {
            appName = INVALID_APP_NAME;
        }
        serviceProviderAppNameCache.put(serviceName, appName);
        return appName;
    }

    private boolean isLegalAppName(String appName) {
        return appName != null && !appName.equals(INVALID_APP_NAME);
    }

    /**
     * Lets the app name be set directly instead of through needToLoad.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

}
