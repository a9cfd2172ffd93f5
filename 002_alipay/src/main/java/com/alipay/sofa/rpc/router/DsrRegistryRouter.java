/*
 * Consumer-side router that fills an empty provider list from the registry's address holder. In
 * zone mode it builds a ZoneAddressContext from the request, stores it in the RPC context for
 * later routers, and routes to the target zone when LDC switching is on. Otherwise, and in zone
 * mode without LDC, it tries the default group, then data-center or region groups when hybrid
 * cloud is enabled, then all non-gateway groups. The hybrid-cloud flag is read once in init, so
 * init must run before route.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.AddressHolder;
import com.alipay.sofa.rpc.client.MultipleGroupAddressHolder;
import com.alipay.sofa.rpc.client.ProviderGroup;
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
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 扩展点名字为：registry
 */
@Extension(value = "registry", order = -17000, override = true)
@AutoActive(consumerSide = true)
public class DsrRegistryRouter extends Router {

    /**
     * Label passed to recordRouterWay after each routing pass that reaches the end of route.
     */
    public static final String RPC_REGISTRY_ROUTER      = "REGISTRY";

    /**
     * 服务消费端接口级配置
     */
    protected ConsumerBootstrap consumerBootstrap;

    /**
     * Cached result of the consumer parameter hybridcloud.router.enable; it gates the data-center
     * and region fallback in getProvidersByRelation.
     */
    private boolean             hybridCloudEnable=false;

    @Override
    public void init(ConsumerBootstrap consumerBootstrap) {
        this.consumerBootstrap = consumerBootstrap;
        hybridCloudEnable = checkHybridCloudEnable(consumerBootstrap);
    }

    private boolean checkHybridCloudEnable(ConsumerBootstrap consumerBootstrap) {
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        String hcEnable = consumerConfig.getParameter("hybridcloud.router.enable");
        return Boolean.parseBoolean(hcEnable);
    }

    @Override
    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        ConsumerConfig consumerConfig = consumerBootstrap.getConsumerConfig();
        // Loaded only for subscribing consumers without a direct URL, because a direct URL
        // bypasses registry addresses.
        return StringUtils.isEmpty(consumerConfig.getDirectUrl()) && consumerConfig.isSubscribe();
    }

    @Override
    public List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos) {
        // Providers already chosen by an earlier router are passed through untouched, so this
        // router only supplies addresses when the list is null or empty.
        if (CommonUtils.isNotEmpty(providerInfos)) {
            return providerInfos;
        }
        ConsumerConfig consumerConfig = this.consumerBootstrap.getConsumerConfig();
        AddressHolder addressHolder = this.consumerBootstrap.getCluster().getAddressHolder();
        if (addressHolder != null) {
            if (EnterpriseZoneClientHolder.isZoneMode()) {

                ZoneAddressContext zoneAddressContext = SimpleContextProcessor.createAddressContext(request, consumerConfig);
                // HybridCloudGatewayRouter reads this attachment under the same key to decide
                // whether to go through the gateway.
                RpcInternalContext.getContext().setAttachment("_elastic_context", zoneAddressContext);
                List<ProviderInfo> current = doAlipayConfigServerRoute(providerInfos, zoneAddressContext);

                // The incoming list is empty at this point, so zone results are appended into it;
                // if the zone lookup returns null, null is returned.
                if (providerInfos != null && current != null) {
                    providerInfos.addAll(current);
                } else {
                    providerInfos = current;
                }
            } else {
                providerInfos = normalRoute(providerInfos, addressHolder);
            }
        }
        // When the address holder is null, the incoming list is returned as is, but the router way
        // is still recorded.
        recordRouterWay(RPC_REGISTRY_ROUTER);
        return providerInfos;
    }

    private List<ProviderInfo> doAlipayConfigServerRoute(List<ProviderInfo> providerInfos, ZoneAddressContext zoneAddressContext) {
        AddressHolder addressHolder = this.consumerBootstrap.getCluster().getAddressHolder();

        String targetZone = "";
        if (zoneAddressContext.isLdcSwitch()) {
            if (StringUtils.isBlank(zoneAddressContext.getTargetZone())) {
                // An LDC-switched context without a target zone cannot be routed, so the call
                // fails instead of silently using another zone.
                throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_TARGET_ZONE_EMPTY));
            }

            targetZone = zoneAddressContext.getTargetZone();
            // The target zone's providers are returned directly and are not merged into the
            // incoming list.
            return addressHolder.getProviderInfos(targetZone);
        }

        return normalRoute(providerInfos, addressHolder);
    }

    private List<ProviderInfo> normalRoute(List<ProviderInfo> providerInfos, AddressHolder addressHolder) {
        List<ProviderInfo> current = addressHolder.getProviderInfos("_DEFAULT");

        // Each fallback runs only if the previous step produced nothing; combineAllProviders never
        // returns null, so current is non-null by the append below.
        if(current==null||current.size()==0){
            current=getProvidersByRelation(addressHolder);
        }
        if(current==null||current.size()==0){
            current=combineAllProviders(addressHolder);
        }

        if (providerInfos != null) {
            providerInfos.addAll(current);
        } else {
            providerInfos = current;
        }
        return providerInfos;
    }

    private List<ProviderInfo> getProvidersByRelation(AddressHolder addressHolder){
        List<ProviderInfo> current=new ArrayList<ProviderInfo>();
        // Without the hybrid-cloud flag or a MultipleGroupAddressHolder, an empty list is returned
        // so normalRoute moves on to combining all groups.
        if(!hybridCloudEnable){
            return current;
        }
        if(!(addressHolder instanceof MultipleGroupAddressHolder)){
            return current;
        }
        String datacenter=EnterpriseZoneClientHolder.self_datacenter;
        if(StringUtils.isNotEmpty(datacenter)){
            current=((MultipleGroupAddressHolder)addressHolder).getProviderInfosByDataCenter(datacenter);
        }
        if(CommonUtils.isNotEmpty(current)){
            return current;
        }
        // Region is consulted only when the local data center is unset or yields no providers, so
        // the data center takes precedence.
        String region=EnterpriseZoneClientHolder.self_region;
        if(StringUtils.isNotEmpty(region)){
            current=((MultipleGroupAddressHolder)addressHolder).getProviderInfosByRegion(region);
        }
        // Either lookup may return null; replacing it with an empty list keeps the emptiness
        // checks in normalRoute simple.
        if(current==null){
            current=new ArrayList<ProviderInfo>();
        }
        return current;
    }

    private List<ProviderInfo> combineAllProviders(AddressHolder addressHolder) {
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        for (ProviderGroup providerGroup : addressHolder.getProviderGroups()) {
            // Gateway addresses are left out so that a plain registry fallback never sends calls
            // to gateway providers, which GatewayRouter serves separately.
            if ("gateway".equals(providerGroup.getName())) {
                continue;
            }
            result.addAll(providerGroup.getProviderInfos());
        }
        return result;
    }
}
