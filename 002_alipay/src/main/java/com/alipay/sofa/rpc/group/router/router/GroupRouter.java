/*
 * Consumer-side router that narrows the provider list to the request's group. It falls back to the
 * default group and then to the full list. Before filtering, route writes the local group into
 * tracer baggage when the request carries none, so the group is passed on downstream. Groups are
 * compared case-insensitively with each provider's registered "group" attribute. The router loads
 * only for subscribed consumers without a direct URL.
 */
package com.alipay.sofa.rpc.group.router.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.group.router.helper.GroupRouterHelper;
import com.alipay.sofa.rpc.group.router.holder.GroupHolder;

import java.util.ArrayList;
import java.util.List;

import static com.alipay.sofa.rpc.group.router.constant.Constants.DEV_GROUP_REGISTER_PROPERTY;
import static com.alipay.sofa.rpc.group.router.constant.Constants.GROUP_TRACER_KEY;

/**
 * Group router
 *
 */
@AutoActive(consumerSide = true)
@Extension(value = "group", order = -16000, override = true)
public class GroupRouter extends Router {

    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        // 检查consumerConfig
        // 不处理直连/未订阅
        return StringUtils.isEmpty(consumerConfig.getDirectUrl()) && consumerConfig.isSubscribe();
    }

    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {

        // 尝试流量染色
        tryDyeTracer();

        // Dyeing already happened above, so baggage is set even when the list is null or empty.
        if (CommonUtils.isEmpty(providerInfos)) {
            return providerInfos;
        }

        // 获取当前请求携带的研发组
        String devGroup = GroupRouterHelper.getCurrentRequestDevGroup();
        // 获取默认研发组
        String defaultGroup = GroupHolder.DEFAULT_GROUP;
        // With neither group set there is nothing to filter by.
        if (StringUtils.isBlank(devGroup) && StringUtils.isBlank(defaultGroup)) {
            // 请求中没有研发组，环境变量没有默认值
            return providerInfos;
        }

        // A provider can land in both lists when the request group and default group are equal.
        List<ProviderInfo> devGroupsProviders = new ArrayList<ProviderInfo>();
        List<ProviderInfo> defaultGroupsProviders = new ArrayList<ProviderInfo>();
        for (ProviderInfo providerInfo : providerInfos) {
            String providerGroup = providerInfo.getAttr(DEV_GROUP_REGISTER_PROPERTY);
            // Providers without a group attribute join neither list and come back only in the full
            // fallback.
            if (StringUtils.isNotBlank(providerGroup)) {
                // equalsIgnoreCase(null) is false, so a null group matches nothing. Example:
                // request "dev1", default "base"; providers A "DEV1", B "base", C ungrouped give
                // [A]; without A, [B]; without both, all.
                if (providerGroup.equalsIgnoreCase(devGroup)) {
                    devGroupsProviders.add(providerInfo);
                }
                if (providerGroup.equalsIgnoreCase(defaultGroup)) {
                    defaultGroupsProviders.add(providerInfo);
                }
            }
        }

        // 有同组的，返回
        if (devGroupsProviders.size() > 0) {
            return devGroupsProviders;
        }
        // 有默认组的，返回
        if (defaultGroupsProviders.size() > 0) {
            return defaultGroupsProviders;
        }
        // 否则返回全部
        return providerInfos;

    }

    /**
     * 尝试对流量染色
     */
    private void tryDyeTracer() {

        String devGroup = GroupRouterHelper.getCurrentRequestDevGroup();
        // A group that is already carried is never overwritten.
        if (StringUtils.isNotBlank(devGroup)) {
            return;
        }

        if (StringUtils.isNotBlank(GroupHolder.DEV_GROUP)) {
            GroupRouterHelper.addTracerBaggage(GROUP_TRACER_KEY, GroupHolder.DEV_GROUP);
        }
    }
}
