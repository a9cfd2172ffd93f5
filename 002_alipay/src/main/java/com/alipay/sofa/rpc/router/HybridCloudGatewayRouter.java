/*
 * Hybrid-cloud router that, in zone mode and only when earlier routers found no providers, reads
 * the zone context stored by DsrRegistryRouter and decides between local and gateway routing. A
 * target region equal to the local region keeps the empty result. Any other region switches to the
 * gateway group and tags the request with the target zone and data center. needToLoad enables it
 * from the hybridcloud.gateway.enable parameter and wraps the provider listener the same way
 * GatewayRouter does.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.registry.gateway.WrapperGatewayProviderInfoListener;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;

import java.util.List;

/**
 * Description:
 * 混合云场景下支持gateway路由的扩展路由，支持本地优先，本地没有 走gateway集群的路由策略。
 */


@AutoActive(consumerSide = true)
@Extension(value = "hybridCloudGateway", order = -1000, override = true)
public class HybridCloudGatewayRouter extends Router {

    /**
     * 服务消费端接口级配置
     */
    protected ConsumerBootstrap consumerBootstrap;

    /**
     * Label passed to recordRouterWay after the zone checks finish.
     */
    public static final String HYBRID_CLOUD_GATEWAY_ROUTER = "HYBRID_CLOUD_GATEWAY";

    @Override
    public void init(ConsumerBootstrap consumerBootstrap) {
        this.consumerBootstrap = consumerBootstrap;
    }

    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {
        // Outside zone mode the incoming list passes through unchanged, and the router way is
        // still recorded.
        if (EnterpriseZoneClientHolder.isZoneMode()) {

            //前面的路由已经得到 provider 时直接返回
            if (CommonUtils.isNotEmpty(providerInfos)) {
                return providerInfos;
            }

            //zoneRoute, 兼容原有的logic，这里重点针对hybridcloud网关的路由进行处理，如果ldc路由之后还走本地，就不走网关。场外就走网关，前提是存在网关接口
            ZoneAddressContext zoneAddressContext = (ZoneAddressContext) RpcInternalContext.getContext().getAttachment("_elastic_context");

            //未解析出完整的目标单元信息时抛出异常
            if (zoneAddressContext == null|| StringUtils.isBlank(zoneAddressContext.getTargetZone()) || StringUtils.isBlank(zoneAddressContext.getTargetDataCenter()) || StringUtils.isBlank(zoneAddressContext.getTargetRegion())) {
                // Thrown when the context is missing, or when any of its target zone, data center
                // or region is blank. For example, SimpleContextProcessor leaves all three unset
                // when no uid is found, so such a call fails here.
                throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_TARGET_ZONE_EMPTY));
            }

            //目标 region 与本地 region 相同时不走 gateway
            String targetRegion = zoneAddressContext.getTargetRegion();
            // Region is the deciding level: differing zones or data centers within the same region
            // still stay local.
            String currentRegion = EnterpriseZoneClientHolder.self_region;
            if (StringUtils.equals(targetRegion, currentRegion)) {
                // This early return skips recordRouterWay, so a same-region pass is not logged as
                // hybrid-cloud gateway routing.
                return providerInfos;
            } else {
                //走混合云路由，这里自动获取
                providerInfos = consumerBootstrap.getCluster().getAddressHolder()
                        .getProviderInfos("gateway");
                //添加目标单元和机房的请求属性
                request.addRequestProp("x-mosng-ldc-target-zone", zoneAddressContext.getTargetZone());
                // The target zone and data center travel with the request as properties, because
                // the gateway address alone does not identify the unit.
                request.addRequestProp("x-mosng-ldc-target-idc", zoneAddressContext.getTargetDataCenter());
            }
        }

        recordRouterWay(HybridCloudGatewayRouter.HYBRID_CLOUD_GATEWAY_ROUTER);

        return providerInfos;
    }

    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();

        String hcEnable = consumerConfig.getParameter("hybridcloud.gateway.enable");
        // All three conditions are required; for example, a consumer with the parameter set to
        // true but a direct URL does not load this router.
        boolean enable = Boolean.valueOf(hcEnable) && StringUtils.isEmpty(consumerConfig.getDirectUrl())
                && consumerConfig.isSubscribe();
        if (enable) {
            // Wrapping happens at load time and only once, guarded by the instanceof check; a null
            // listener stays null.
            if (consumerConfig.getProviderInfoListener() != null
                    && !(consumerConfig.getProviderInfoListener() instanceof WrapperGatewayProviderInfoListener)) {
                consumerConfig.setProviderInfoListener(new WrapperGatewayProviderInfoListener(
                        consumerConfig));
            }
            return true;
        } else {
            return false;
        }
    }
}
