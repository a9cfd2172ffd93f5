/*
 * Exercises the registry and the router registered under the alias "gateway". Registering a
 * provider publishes into the static publisher list of DefaultGatewayClient, and unregistering
 * removes the entry. Subscribing reads gateway addresses from GatewayAddressManager. These tests
 * fill it by pushing real servers for an instance id through the AntVipCommonClient singleton, and
 * later pushes reach the consumer's ProviderInfoListener until it unsubscribes. The manager's
 * static fields are shared by the whole process, so each test that reads gateways first resets
 * them by reflection.
 */
package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.sofa.rpc.ZoneTestSupport;
import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.AddressHolder;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.client.Router;
import com.alipay.sofa.rpc.config.ApplicationConfig;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;
import com.alipay.sofa.rpc.registry.Registry;
import com.sofagw.api.Publisher;
import com.sofagw.provider.DefaultGatewayClient;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.RealServer;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The "gateway" registry and router, fed by the VIP-service client stand-in.
 */
public class GatewayRegistryTest {

    @Test
    public void registerPublishesBoltProvidersWithoutTheKeys() throws Exception {
        Registry registry = gatewayRegistry(new RegistryConfig().setProtocol("gateway"));
        // The gateway.ak and gateway.sk parameters must stay out of the published properties. A
        // value holding '&' and '=', here "a&b=c", must arrive unchanged.
        ProviderConfig<Object> provider = new ProviderConfig<Object>().setInterfaceId("com.acme.EchoService")
            .setApplication(new ApplicationConfig().setAppName("prov")).setParameter("gateway.ak", "ak1")
            .setParameter("gateway.sk", "sk1").setParameter("gateway.host", "echo.gw").setParameter("tag", "a&b=c");
        // One server has no protocol set and listens on 12200; the other is a rest server on 8341.
        // Only one publisher is expected, named with "@bolt", so the rest server is not published.
        provider.setServer(Arrays.asList(new ServerConfig().setHost("127.0.0.1").setPort(12200),
            new ServerConfig().setProtocol("rest").setPort(8341)));

        registry.register(provider);
        List<Publisher> publishers = DefaultGatewayClient.getPublishers();
        assertEquals(1, publishers.size());
        Publisher publisher = publishers.get(0);
        // The service name is the interface id, '@', then the server protocol. The host comes from
        // the gateway.host parameter.
        assertEquals("com.acme.EchoService@bolt", publisher.getServiceName());
        assertEquals("echo.gw", publisher.getHost());
        Map<String, String> props = publisher.getProperties();
        assertEquals("com.acme.EchoService", props.get("interface"));
        assertEquals("prov", props.get("appName"));
        assertEquals("a&b=c", props.get("tag"));
        assertFalse(props.containsKey("gateway.ak") || props.containsKey("gateway.sk"));

        // Both unRegister and batchUnRegister must leave the publisher list empty. The provider is
        // registered again in between so that the batch call has something to remove.
        registry.unRegister(provider);
        assertTrue(DefaultGatewayClient.getPublishers().isEmpty());
        registry.register(provider);
        registry.batchUnRegister(Collections.<ProviderConfig> singletonList(provider));
        assertTrue(DefaultGatewayClient.getPublishers().isEmpty());

        // A registry whose config turns register off publishes nothing.
        gatewayRegistry(new RegistryConfig().setRegister(false)).register(provider);
        assertTrue(DefaultGatewayClient.getPublishers().isEmpty());
    }

    @Test
    public void subscribeGivesTheGatewaysOfTheDataCentreAndPushesChanges() throws Exception {
        resetAddressManager("gw-sub", "dc1");
        // Of these three servers the subscriber must get the two in data centre dc1, in their
        // pushed order. "DC1" therefore counts as dc1, and the dc2 server is left out.
        setServers("gw-sub", server("10.0.0.1", 9000, "dc1"), server("10.0.0.2", 9000, "dc2"),
            server("10.0.0.3", 9001, "DC1"));
        final List<ProviderGroup> pushed = new ArrayList<ProviderGroup>();
        ConsumerConfig<Object> consumer = new ConsumerConfig<Object>().setInterfaceId("com.acme.EchoService")
            .setProviderInfoListener(new RecordingListener() {
                @Override
                public void updateProviders(ProviderGroup providerGroup) {
                    pushed.add(providerGroup);
                }
            });
        Registry registry = gatewayRegistry(new RegistryConfig().setProtocol("gateway"));

        // subscribe answers with a single group named "gateway", built from the filtered servers.
        List<ProviderGroup> groups = registry.subscribe(consumer);
        assertEquals(1, groups.size());
        assertEquals("gateway", groups.get(0).getName());
        assertEquals("[10.0.0.1:9000, 10.0.0.3:9001]", groups.get(0).getProviderInfos().toString());

        // A later push for the same instance id must reach the listener through updateProviders.
        // It is again filtered to dc1, leaving only 10.0.0.4.
        setServers("gw-sub", server("10.0.0.4", 9000, "dc1"), server("10.0.0.5", 9000, "dc2"));
        assertEquals("[10.0.0.4:9000]", pushed.get(pushed.size() - 1).getProviderInfos().toString());

        // After unSubscribe, a push must not add anything to the recorded list.
        registry.unSubscribe(consumer);
        int count = pushed.size();
        setServers("gw-sub", server("10.0.0.6", 9000, "dc1"));
        assertEquals(count, pushed.size());
    }

    @Test
    public void aBlankInstanceIdIsLoggedForTheAppAndGivesNoGateways() throws Exception {
        // A blank instance id " " must give an empty server list and an error line naming the app.
        resetAddressManager(" ", "dc1");
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.err is swapped for a buffer so the log line can be checked. The finally block
        // puts it back, so later tests write to the real stream.
        System.setErr(new PrintStream(captured, true, "UTF-8"));
        try {
            assertTrue(GatewayAddressManager.getInstance("blankApp", null).getGatewayBoltServers().isEmpty());
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString("UTF-8"), captured.toString("UTF-8").contains(
            "[blankApp][Gateway] instanceId should not be blank"));
    }

    @Test
    public void gatewayRouterWrapsTheListenerAndRoutesToTheGatewayGroup() throws Exception {
        resetAddressManager("gw-route", "dc1");
        setServers("gw-route", server("10.0.1.1", 9000, "dc1"));
        // The consumer starts with a direct group "_DIRECT" and a group "a"; neither is a gateway
        // group.
        AddressHolder holder = ZoneTestSupport.addresses("_DIRECT=bolt://10.2.0.1:12200;a=bolt://10.2.0.2:12200");
        ConsumerBootstrap<Object> bootstrap = ZoneTestSupport.consumer("com.acme.EchoService", holder);
        ConsumerConfig<Object> consumer = bootstrap.getConsumerConfig();
        final List<List<ProviderGroup>> all = new ArrayList<List<ProviderGroup>>();
        consumer.setProviderInfoListener(new RecordingListener() {
            @Override
            public void updateAllProviders(List<ProviderGroup> providerGroups) {
                all.add(new ArrayList<ProviderGroup>(providerGroups));
            }
        });
        Router router = ExtensionLoader.getExtension(Router.class, "gateway");
        // Until a registry with protocol "gateway" is added, the router does not load. Once it is
        // added, needToLoad replaces the consumer's listener with a
        // WrapperGatewayProviderInfoListener.
        assertFalse(router.needToLoad(bootstrap));
        consumer.getRegistry().add(new RegistryConfig().setProtocol("gateway"));
        assertTrue(router.needToLoad(bootstrap));
        ProviderInfoListener wrapper = consumer.getProviderInfoListener();
        assertTrue(wrapper instanceof WrapperGatewayProviderInfoListener);
        // A second needToLoad must keep the same wrapper rather than wrap it again.
        assertTrue(router.needToLoad(bootstrap));
        assertSame(wrapper, consumer.getProviderInfoListener());

        // subscribing pushes the gateway group through the wrapper, which puts it in place of _DIRECT
        gatewayRegistry(new RegistryConfig().setProtocol("gateway")).subscribe(consumer);
        // The wrapper passes on group "a" first, followed by the gateway group.
        List<ProviderGroup> groups = all.get(all.size() - 1);
        assertEquals("a gateway", groups.get(0).getName() + " " + groups.get(1).getName());
        // The router is initialised only after the gateway group exists. Given a null list, it
        // answers with the gateway group's providers.
        router.init(bootstrap);
        assertEquals("[10.0.1.1:9000]", router.route(ZoneTestSupport.request("echo"), null).toString());

        // A new push reaches updateAllProviders through the wrapper and replaces the providers of
        // the second group.
        setServers("gw-route", server("10.0.1.2", 9000, "dc1"));
        assertEquals("[10.0.1.2:9000]", all.get(all.size() - 1).get(1).getProviderInfos().toString());
    }

    /**
     * Looks up the implementation class registered for "gateway" and calls its RegistryConfig
     * constructor directly. setAccessible lets a non-public constructor be used, and each call
     * gives a new instance. Reflection exceptions go to the caller.
     */
    private static Registry gatewayRegistry(RegistryConfig config) throws Exception {
        Class<? extends Registry> clazz = ExtensionLoader.getExtensionClasses(Registry.class).get("gateway");
        java.lang.reflect.Constructor<? extends Registry> constructor = clazz.getDeclaredConstructor(RegistryConfig.class);
        constructor.setAccessible(true);
        return constructor.newInstance(config);
    }

    /** The manager reads its instance id and data centre once a process; each test starts it anew. */
    private static void resetAddressManager(String instanceId, String dataCenter) throws Exception {
        // gatewayBoltServers gets a new empty list so that servers from an earlier test do not
        // show up. init is set to true along with the other fields.
        setStatic("instanceId", instanceId);
        setStatic("dataCenter", dataCenter);
        setStatic("gatewayBoltServers", new ArrayList<Object>());
        setStatic("init", true);
    }

    private static void setStatic(String name, Object value) throws Exception {
        // field.set with a null target works only because these fields are static. A renamed field
        // fails here with NoSuchFieldException.
        Field field = GatewayAddressManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void setServers(String instanceId, RealServer... servers) {
        // The instance info carries the instance id and the product "GW_BOLT_CLOUD".
        // setRealServers takes the whole list, which the tests expect to replace the earlier one
        // and reach any subscribed consumer.
        AntVipInstanceInfo info = new AntVipInstanceInfo();
        info.setInstanceId(instanceId);
        info.setProduct("GW_BOLT_CLOUD");
        AntVipCommonClient.getInstance().setRealServers(info, Arrays.asList(servers));
    }

    private static RealServer server(String ip, int port, String dataCenter) {
        // The fourth constructor argument is left null.
        return new RealServer(ip, port, dataCenter, null);
    }

    /**
     * All four callbacks do nothing, so each test overrides only the one it records.
     */
    private static class RecordingListener implements ProviderInfoListener {
        @Override
        public void addProvider(ProviderGroup providerGroup) {
        }

        @Override
        public void removeProvider(ProviderGroup providerGroup) {
        }

        @Override
        public void updateProviders(ProviderGroup providerGroup) {
        }

        @Override
        public void updateAllProviders(List<ProviderGroup> providerGroups) {
        }
    }
}
