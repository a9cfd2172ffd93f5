/*
 * Registers bolt providers with a gateway and routes consumers to gateway addresses. For each
 * server of a provider, register builds a service name and serialized provider data through
 * GatewayRegistryHelper. It then publishes the bolt ones with a gateway client, which is created
 * on the first bolt registration and shared by all later ones. subscribe returns a single
 * "gateway" ProviderGroup built from GatewayAddressManager and enrolls the consumer there for
 * pushed address changes.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.remoting.Url;
import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.utils.CommonUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.registry.Registry;
import com.alipay.sofa.rpc.server.Server;
import com.alipay.sofa.rpc.server.ServerFactory;
import com.alipay.sofa.rpc.server.bolt.BoltServer;
import com.alipay.sofa.rpc.server.bolt.BoltServerProcessor;
import com.sofagw.api.GatewayClient;
import com.sofagw.api.GatewayClientConfig;
import com.sofagw.api.Publisher;
import com.sofagw.provider.DefaultGatewayClient;
import com.sofagw.provider.DefaultGatewayClientConfigBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@Extension("gateway")
public class GatewayRegistry extends Registry {
    private static final Logger LOGGER       = LoggerFactory.getLogger(GatewayRegistry.class);

    public final static String HMAC_SHA_256  = "HmacSHA256";

    /**
     * Becomes true once gatewayClient exists; unregistering before then does nothing.
     */
    private AtomicBoolean      init          = new AtomicBoolean(false);
    private GatewayClient      gatewayClient;

    /**
     * 构造函数
     *
     * @param registryConfig 注册中心信息
     */
    protected GatewayRegistry(RegistryConfig registryConfig) {
        super(registryConfig);
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public void register(ProviderConfig config) {
        String appName = config.getAppName();
        // When registration is disabled for the whole registry, the call only logs; when it is
        // disabled on a single provider, it returns silently.
        if (!registryConfig.isRegister()) {
            if (LOGGER.isInfoEnabled(appName)) {
                LOGGER.infoWithApp(appName, LogCodes.getLog("010060003"));
            }
            return;
        }
        if (!config.isRegister()) {
            return;
        }

        List<ServerConfig> serverConfigs = config.getServer();
        if (CommonUtils.isNotEmpty(serverConfigs)) {
            for (ServerConfig server : serverConfigs) {
                // One publish per server config, each keyed by that server's protocol.
                String serviceName = GatewayRegistryHelper.buildListDataId(config, server.getProtocol());
                String serviceData = GatewayRegistryHelper.convertProviderToUrls(config, server);
                doRegister(server, config, serviceName, serviceData);

                if (LOGGER.isInfoEnabled(appName)) {
                    LOGGER.infoWithApp(appName, LogCodes
                            .getLog("010000004", serviceName));
                }
            }
        }
    }

    @Override
    public void unRegister(ProviderConfig config) {
        String appName = config.getAppName();
        if (!registryConfig.isRegister()) {
            if (LOGGER.isInfoEnabled(appName)) {
                LOGGER.infoWithApp(appName, LogCodes.getLog("010060003"));
            }
            return;
        }
        if (!config.isRegister()) {
            return;
        }

        List<ServerConfig> serverConfigs = config.getServer();
        if (CommonUtils.isNotEmpty(serverConfigs)) {
            for (ServerConfig server : serverConfigs) {
                String serviceName = GatewayRegistryHelper.buildListDataId(config, server.getProtocol());
                String serviceData = GatewayRegistryHelper.convertProviderToUrls(config, server);
                doUnRegister(server, config, serviceName, serviceData);

                if (LOGGER.isInfoEnabled(appName)) {
                    LOGGER.infoWithApp(appName, LogCodes
                            .getLog("010000004", serviceName));
                }
            }
        }
    }

    /**
     * Mirrors doRegister but never creates the client: non-bolt servers and calls made before any
     * registration are skipped.
     */
    private void doUnRegister(ServerConfig serverConfig, ProviderConfig providerConfig,
                              String serviceName, String serviceData) {
        Server server = ServerFactory.getServer(serverConfig);
        if (!(server instanceof BoltServer)) {
            return;
        }
        if (!init.get()) {
            return;
        }
        Map<String, String> prop = translateDataToMap(serviceData);
        String gatewayHost = providerConfig.getParameter("gateway.host");
        Publisher publisher = new Publisher();
        publisher.setServiceName(serviceName);
        publisher.setHost(gatewayHost);
        publisher.setProperties(prop);
        gatewayClient.unRegister(publisher);
    }

    @Override
    public void batchUnRegister(List<ProviderConfig> configs) {
        if (null == configs) {
            return;
        }
        for (ProviderConfig config : configs) {
            String appName = config.getAppName();
            // Each config is unregistered separately and its failure is logged, so one bad config
            // does not stop the rest.
            try {
                unRegister(config);
            } catch (Exception e) {
                LOGGER.errorWithApp(appName, AlipayLogCodes.getLog(AlipayLogCodes.ERROR_BATCH_UNREG), e);
            }
        }
    }

    @Override
    public List<ProviderGroup> subscribe(ConsumerConfig config) {
        ProviderInfoListener providerInfoListener = config.getProviderInfoListener();

        // gateway 地址作为 providerGroup
        ProviderGroup providerGroup = new ProviderGroup("gateway");
        // The first subscriber's app name and acvip parameter drive the one-time gateway address
        // fetch.
        GatewayAddressManager instance = GatewayAddressManager.getInstance(config.getAppName(),
                config.getParameter("gateway.acvip"));
        List<Url> urls = instance.getGatewayBoltServers();
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();
        for (Url url : urls) {
            result.add(ProviderHelper.toProviderInfo(url.getOriginUrl()));
        }
        providerGroup.setProviderInfos(result);
        // Pushes the current gateway addresses immediately; later changes arrive through
        // GatewayAddressManager.changeNewAddresses.
        providerInfoListener.updateProviders(providerGroup);
        // 添加 consumer 监听和保存 网关
        instance.addConsumer(config);

        // providerGroups
        List<ProviderGroup> providerGroups = new ArrayList<ProviderGroup>();
        providerGroups.add(providerGroup);

        return providerGroups;
    }

    @Override
    public void unSubscribe(ConsumerConfig config) {
        // Calling getInstance here can itself trigger the initial address fetch if no subscribe
        // ran first.
        GatewayAddressManager instance = GatewayAddressManager.getInstance(config.getAppName(),
                config.getParameter("gateway.acvip"));
        instance.removeConsumer(config);
    }

    @Override
    public void batchUnSubscribe(List<ConsumerConfig> configs) {
        // Null or empty lists do nothing; unlike batchUnRegister, a failure here propagates and
        // stops the loop.
        if (CommonUtils.isNotEmpty(configs)) {
            for (ConsumerConfig config : configs) {
                unSubscribe(config);
            }
        }
    }

    @Override
    public void destroy() {

    }

    @Override
    public void init() {
    }

    /**
     * Synchronized so that concurrent registrations build at most one gateway client.
     */
    protected synchronized void doRegister(ServerConfig serverConfig, ProviderConfig providerConfig, String serviceName, String serviceData) {
        Server server = ServerFactory.getServer(serverConfig);
        if (!(server instanceof BoltServer)) {
            return;
        }

        // The access and secret keys come from the first bolt provider registered; providers
        // registered later reuse this client and their keys are not read.
        if (!init.get()) {
            // 第一次启动生成 client
            String gatewayAk = providerConfig.getParameter("gateway.ak");
            String gatewaySk = providerConfig.getParameter("gateway.sk");

            List<UserProcessor> userProcessors = new ArrayList<UserProcessor>();
            // The client is given a processor wrapping the first bolt server only; later servers
            // add none.
            userProcessors.add(new BoltServerProcessor((BoltServer) server));
            // The data center and instance id come from the same system properties
            // GatewayAddressManager reads.
            GatewayClientConfig config = new DefaultGatewayClientConfigBuilder()
                    .setDataCenter(System.getProperty("com.alipay.ldc.datacenter"))
                    .setInstanceId(System.getProperty("com.alipay.instanceid"))
                    .setAccessKey(gatewayAk).setSecretKey(gatewaySk)
                    .setAlgorithm(HMAC_SHA_256).setProcessors(userProcessors)
                    .createDefaultGatewayClientConfig();
            gatewayClient = new DefaultGatewayClient(config);
            // Set after the client is assigned, so once init reads true, gatewayClient is
            // non-null.
            init.set(true);
        }
        // The published properties are the provider's static attributes parsed back from
        // serviceData, minus the gateway keys.
        String gatewayHost = providerConfig.getParameter("gateway.host");
        Map<String, String> prop = translateDataToMap(serviceData);
        Publisher publisher = new Publisher();
        publisher.setServiceName(serviceName);
        publisher.setHost(gatewayHost);
        publisher.setProperties(prop);
        gatewayClient.register(publisher);
    }

    /**
     * Parses the serialized provider back into a ProviderInfo and copies its static attributes
     * into a new map, so removing keys leaves the ProviderInfo untouched.
     */
    private Map<String, String> translateDataToMap(String serviceData) {
        ProviderInfo providerInfo = GatewayRegistryHelper.parseProviderInfo(serviceData);
        ConcurrentHashMap<String, String> resultMap = new ConcurrentHashMap<String, String>(providerInfo.getStaticAttrs());
        // Strips the access and secret key parameters so they are not published with the service
        // properties.
        resultMap.remove("gateway.ak");
        resultMap.remove("gateway.sk");
        return resultMap;
    }

}
