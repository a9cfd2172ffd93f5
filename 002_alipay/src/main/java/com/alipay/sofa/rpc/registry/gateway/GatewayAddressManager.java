/*
 * Process-wide holder of the gateway's bolt addresses. The first getInstance call fetches the
 * current servers from the VIP client for this instance id and data center, and it registers a
 * GatewayAddressListener. Later changes then arrive through changeNewAddresses, which swaps the
 * address list and pushes a "gateway" ProviderGroup to the listener of each registered consumer
 * that has one. GatewayRegistry and WrapperGatewayProviderInfoListener read the addresses through
 * getGatewayBoltServers.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alibaba.common.lang.StringUtil;
import com.alipay.remoting.Url;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.RealServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayAddressManager {
    private static final Logger       LOGGER              = LoggerFactory.getLogger(GatewayAddressManager.class);

    /**
     * Created eagerly and empty; fetchGatewayServersByAntVip hands this same object to the
     * listener, so pushed changes land here.
     */
    private static final GatewayAddressManager instance  = new GatewayAddressManager();

    private static final String       BOLT_PRODUCT_NAME   = "GW_BOLT_CLOUD";

    /**
     * changeNewAddresses replaces this list wholesale rather than editing it, so a list obtained
     * earlier from getGatewayBoltServers keeps the old addresses.
     */
    private static List<Url>          gatewayBoltServers  = new ArrayList<Url>();

    /**
     * Starts true and is cleared after the first initialization; it is volatile so the unlocked
     * check in getInstance sees the cleared value.
     */
    private static volatile boolean    init               = true;

    private static final Object       lockObject          = new Object();

    private static String             dataCenter          = System.getProperty("com.alipay.ldc.datacenter");

    private static String             instanceId          = System.getProperty("com.alipay.instanceid");

    private List<ConsumerConfig>      consumerConfigs     = new CopyOnWriteArrayList<ConsumerConfig>();

    public static GatewayAddressManager getInstance(String appName, String acvip) {
        // Double-checked: only the first caller runs initGateway, and later calls ignore their
        // appName and acvip.
        if (init) {
            synchronized (lockObject) {
                if (init) {
                    initGateway(appName, acvip);
                    // Cleared even when initGateway returned early on a blank instance id, so no
                    // later call repeats the fetch.
                    init = false;
                }
            }
        }
        return instance;
    }

    private GatewayAddressManager() {
    }

    private static void initGateway(String appName, String acvip) {
        // Without an instance id nothing is fetched and no listener is added, leaving the address
        // list empty.
        if (StringUtils.isBlank(instanceId)) {
            LOGGER.errorWithApp(appName, "[Gateway] instanceId should not be blank in telnoNor env");
            return;
        }
        gatewayBoltServers.clear();
        gatewayBoltServers.addAll(fetchGatewayServersByAntVip(instanceId, dataCenter, acvip));
    }

    private static List<Url> fetchGatewayServersByAntVip(String instanceId,
                                                      String dataCenter,
                                                      String acvip) {
        // The data center is set on the client class before getInstance, and a blank acvip selects
        // the default bolt product name.
        AntVipCommonClient.setDatacenter(dataCenter);
        AntVipCommonClient antVipCommonClient = AntVipCommonClient.getInstance();

        AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();
        instanceInfo.setInstanceId(instanceId);
        if (StringUtil.isBlank(acvip)) {
            instanceInfo.setProduct(BOLT_PRODUCT_NAME);
        } else {
            instanceInfo.setProduct(acvip);
        }
        GatewayAddressListener gatewayAddressListener = new GatewayAddressListener(instance, dataCenter);
        // Registered before the first query, so changes made after it also reach
        // changeNewAddresses.
        antVipCommonClient.addListener(instanceInfo, gatewayAddressListener);

        List<Url> result = new ArrayList<Url>();
        try {
            List<RealServer> serverList = antVipCommonClient.getRealServers(instanceInfo);
            List<RealServer> realServerList = gatewayAddressListener.filterServersByDataCenter(serverList, dataCenter);
            result = gatewayAddressListener.convertRealServerToUrl(realServerList);

            LOGGER.info("[Internal] Server list received from AntVip by instanceId {"
                    + instanceId
                    + "} dataCenter {"
                    + dataCenter
                    + "} productName {"
                    + BOLT_PRODUCT_NAME
                    + "}  entries, received servers: {"
                    + serverList
                    + "}, actual use servers: {"
                    + realServerList
                    + "}");
        } catch (Exception ex) {
            LOGGER.errorWithApp(null,
                    "[Internal] query proxyServer address exception from instanceId {" + instanceId + "} dataCenter {"
                            + dataCenter + "} ", ex);
        }
        // Any failure in the query is logged and yields an empty list, so the manager starts with
        // no gateway addresses.
        return result;
    }

    public void changeNewAddresses(List<Url> realServerList) {
        // An empty update is ignored, keeping the previous addresses rather than clearing them.
        if (!CommonUtils.isEmpty(realServerList)) {
            //Fetch new addresses and update the collection
            gatewayBoltServers = realServerList;
            ProviderGroup providerGroup = new ProviderGroup("gateway");
            List<ProviderInfo> result = new ArrayList<ProviderInfo>();
            for (Url url : realServerList) {
                result.add(ProviderHelper.toProviderInfo(url.getOriginUrl()));
            }
            providerGroup.setProviderInfos(result);

            //trigger update providers
            for (ConsumerConfig consumerConfig : consumerConfigs) {
                ProviderInfoListener providerInfoListener = consumerConfig.getProviderInfoListener();
                if(null == providerInfoListener) {
                  continue;
                }
                providerInfoListener.updateProviders(providerGroup);
            }
        }
    }

    public void addConsumer(ConsumerConfig config) {
        consumerConfigs.add(config);
    }

    public void removeConsumer(ConsumerConfig config) {
        consumerConfigs.remove(config);
    }

    /**
     * Returns the current list itself, not a copy, so changes made to it alter the addresses every
     * reader sees.
     */
    public List<Url> getGatewayBoltServers() {
        return gatewayBoltServers;
    }
}
