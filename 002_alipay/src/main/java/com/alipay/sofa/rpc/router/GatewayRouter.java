/*
 * Consumer-side router that sends every call to the address holder's gateway group, ignoring both
 * the request and any providers chosen earlier. needToLoad enables it only for non-direct
 * consumers that have a registry with the gateway protocol and have not turned on the hybrid-cloud
 * gateway mode. As a side effect it wraps an existing provider listener in
 * WrapperGatewayProviderInfoListener, once.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.AddressHolder;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.registry.gateway.WrapperGatewayProviderInfoListener;

import java.util.List;

/**
 * Description:
 * SOFARPC 的 gateway 服务路由。
 *
 */
@AutoActive(consumerSide = true)
@Extension(value = "gateway", order = -18000, override = true)
public class GatewayRouter extends Router {

    /**
     * 服务消费端接口级配置
     */
    protected ConsumerBootstrap consumerBootstrap;

    /**
     * Serves as both the registry protocol name matched in needToLoad and the address-holder group
     * key read in route.
     */
    private String GATEWAY_KEY = "gateway";

    @Override
    public void init(ConsumerBootstrap consumerBootstrap) {
        this.consumerBootstrap = consumerBootstrap;
    }

    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {
        AddressHolder addressHolder = consumerBootstrap.getCluster().getAddressHolder();
        // The incoming list is replaced, not merged, so any earlier routing result is discarded.
        return addressHolder.getProviderInfos(GATEWAY_KEY);
    }

    /**
     * 消费端订阅gateway协议地址
     */
    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        // A blank direct URL counts as none here, so for example "  " still allows loading.
        boolean isDirect = StringUtils.isNotBlank(consumerConfig.getDirectUrl());
        if (isDirect) {
            return false;
        }

        //如果配置支持hybridCloudGateway的路由模式，那么这里就不启用
        String hcEnable = consumerConfig.getParameter("hybridcloud.gateway.enable");
        // A missing parameter parses as false, so gateway routing stays possible; when it is true,
        // HybridCloudGatewayRouter takes over instead.
        if (Boolean.valueOf(hcEnable)) {
            return false;
        }
        List<RegistryConfig> registrys = consumerConfig.getRegistry();
        if (CommonUtils.isEmpty(registrys)) {
            return false;
        }
        for (RegistryConfig registryConfig : registrys) {
            if (GATEWAY_KEY.equals(registryConfig.getProtocol())) {
                // The instanceof check prevents double wrapping when needToLoad runs again; a null
                // listener is left null.
                if (consumerConfig.getProviderInfoListener() != null
                        && !(consumerConfig.getProviderInfoListener() instanceof WrapperGatewayProviderInfoListener)) {
                    consumerConfig.setProviderInfoListener(new WrapperGatewayProviderInfoListener(
                            consumerConfig));
                }
                return true;
            }
        }
        return false;
    }
}
