/*
 * Wraps a consumer's provider listener so every provider update it forwards also carries the
 * gateway addresses. A "gateway" update swaps out the old gateway and direct groups in the
 * cluster's address holder and forwards the whole set. Any other update, and any full update, is
 * forwarded together with a gateway group freshly built from GatewayAddressManager.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.remoting.Url;
import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class WrapperGatewayProviderInfoListener implements ProviderInfoListener {
    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory
                                           .getLogger(WrapperGatewayProviderInfoListener.class);
    private ConsumerConfig    config;
    private ProviderInfoListener delegate;
    private ConsumerBootstrap     consumerBootstrap;

    public WrapperGatewayProviderInfoListener(ConsumerConfig config) {
        if (config == null) {
            throw new IllegalArgumentException();
        }
        this.config = config;
        // The delegate is whatever listener the config held when this wrapper was built, so build
        // the wrapper before installing it on the config.
        this.delegate = config.getProviderInfoListener();
        // Needed by gateway updates to reach the cluster's current provider groups.
        this.consumerBootstrap = config.getConsumerBootstrap();
    }

    @Override
    public void addProvider(ProviderGroup providerGroup) {
        delegate.addProvider(providerGroup);
    }

    @Override
    public void removeProvider(ProviderGroup providerGroup) {
        delegate.removeProvider(providerGroup);
    }

    @Override
    public synchronized void updateProviders(ProviderGroup providerGroup) {
        // Matches the group name GatewayAddressManager and GatewayRegistry give their pushed
        // groups.
        if ("gateway".equals(providerGroup.getName())) {
            // 网关服务更新
            List<ProviderGroup> groups = consumerBootstrap.getCluster().getAddressHolder()
                    .getProviderGroups();
            for (int i = 0; i < groups.size(); i++) {
                ProviderGroup group = groups.get(i);
                if ("gateway".equals(group.getName()) || "_DIRECT".equals(group.getName())) {
                    // This edits the list returned by getProviderGroups in place. Decrementing i
                    // re-checks the element that shifted into slot i: for [gateway, _DIRECT, x],
                    // both leading groups are removed and x stays.
                    groups.remove(i--);
                }
            }
            groups.add(providerGroup);
            printProviderGroups(groups);
            delegate.updateAllProviders(groups);
        } else {
            // 非网关服务更新
            GatewayAddressManager instance = GatewayAddressManager.getInstance(config.getAppName(),
                    config.getParameter("gateway.acvip"));
            ProviderGroup gatewayGroup = getGatewayGroup(instance);
            List<ProviderGroup> groups = new ArrayList<ProviderGroup>();
            groups.add(providerGroup);
            groups.add(gatewayGroup);
            delegate.updateAllProviders(groups);
        }
    }

    @Override
    public synchronized void updateAllProviders(List<ProviderGroup> providerGroups) {
        // 追加网关地址分组
        GatewayAddressManager instance = GatewayAddressManager.getInstance(config.getAppName(),
                config.getParameter("gateway.acvip"));
        ProviderGroup gatewayGroup = getGatewayGroup(instance);
        // Appends to the caller's list itself, so the caller sees the extra gateway group
        // afterwards.
        providerGroups.add(gatewayGroup);
        delegate.updateAllProviders(providerGroups);
    }

    private ProviderGroup getGatewayGroup(GatewayAddressManager instance) {
        ProviderGroup providerGroup = new ProviderGroup("gateway");
        List<Url> urls = instance.getGatewayBoltServers();
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        // With no addresses, the group's provider list is left as the constructor set it, yet the
        // empty result is still logged.
        if (CommonUtils.isNotEmpty(urls)) {
            for (Url url : urls) {
                result.add(ProviderHelper.toProviderInfo(url.getOriginUrl()));
            }
            providerGroup.setProviderInfos(result);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("merge gateway address: service[{}], address:{}", config.buildKey(), result);
        }
        return providerGroup;
    }

    /**
     * 打印地址列表
     *
     * @param groups 新的地址列表
     */
    private void printProviderGroups(List<ProviderGroup> groups) {
        // Lists each group with its provider URLs under it and counts all providers for the log
        // line.
        StringBuilder buf = new StringBuilder();
        int count = 0;
        for (ProviderGroup group : groups) {
            buf.append("  --- ").append(group.getName()).append("\n");
            List<ProviderInfo> providerInfos = group.getProviderInfos();
            for (ProviderInfo provider : providerInfos) {
                buf.append("   >>> ").append(provider.getOriginUrl()).append("\n");
                count++;
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(LogCodes.getLog("010060001", config.buildKey(), count,
                    buf.toString()));
        }
    }
}
