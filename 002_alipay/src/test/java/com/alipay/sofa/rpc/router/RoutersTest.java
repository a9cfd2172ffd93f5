/*
 * Checks DsrRegistryRouter, HybridCloudGatewayRouter and GroupRouter against address groups built
 * by ZoneTestSupport. Each router is initialised with the consumer bootstrap and, as the first
 * router of a chain, called with a null list. setUp turns zone mode on and pushes an LDC rule for
 * com.example.Account that takes the uid from the first argument. DsrRegistryRouter leaves a
 * ZoneAddressContext under "_elastic_context" in the thread's RpcInternalContext, and
 * HybridCloudGatewayRouter reads it, so the registry router runs first on the same thread.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.ZoneTestSupport;
import com.alipay.sofa.rpc.api.AlipayGenericContext;
import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.group.router.helper.GroupRouterHelper;
import com.alipay.sofa.rpc.group.router.holder.GroupHolder;
import com.alipay.sofa.rpc.group.router.router.GroupRouter;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.sofa.rpc.listener.ProviderInfoListener;
import com.alipay.sofa.rpc.registry.gateway.WrapperGatewayProviderInfoListener;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The "registry", "hybridCloudGateway" and "group" routers.
 */
public class RoutersTest {

    /**
     * Two zone groups, RZ00A and RZ01A, each tagged with its zone, plus a group named "gateway"
     * with one address.
     */
    private static final String ZONES = "RZ00A=bolt://10.0.0.1:12200?zone=RZ00A;"
                                        + "RZ01A=bolt://10.0.1.1:12200?zone=RZ01A;gateway=bolt://10.9.9.9:12200";

    @Before
    public void setUp() {
        ZoneTestSupport.zoneMode(true);
        // The rule applies only to com.example.Account. 'args[0]' makes the first call argument
        // the uid.
        ZoneTestSupport.pushLdcConfig("[{'serviceName':'com.example.Account','rule':'args[0]'}]", null);
    }

    @After
    public void tearDown() {
        // Both contexts are bound to the thread. Without clearing, their attachments and spans
        // would show up in the next test on the same thread.
        RpcInternalContext.removeContext();
        SofaTraceContextHolder.getSofaTraceContext().clear();
    }

    private static List<ProviderInfo> route(ConsumerBootstrap<Object> bootstrap, com.alipay.sofa.rpc.client.Router router,
                                            SofaRequest request) {
        router.init(bootstrap);
        // the first router of the chain gets no list
        return router.route(request, null);
    }

    /**
     * Joins the hosts with commas in list order and gives "" for an empty list, so assertions
     * check order as well as members.
     */
    private static String hosts(List<ProviderInfo> providers) {
        StringBuilder sb = new StringBuilder();
        for (ProviderInfo provider : providers) {
            sb.append(sb.length() == 0 ? "" : ",").append(provider.getHost());
        }
        return sb.toString();
    }

    @Test
    public void zoneModeRoutesByTheUidOfTheRouteRuleOrGenericContext() {
        ConsumerBootstrap<Object> bootstrap = ZoneTestSupport.consumer("com.example.Account", ZoneTestSupport.addresses(ZONES));
        assertTrue(new DsrRegistryRouter().needToLoad(bootstrap));
        // With uid "62" the rule picks zone RZ01A, whose single address is 10.0.1.1. The context
        // records the target zone, data centre idc2 and region SH, and the call is marked as
        // routed by the registry.
        assertEquals("10.0.1.1", hosts(route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get", "62"))));
        ZoneAddressContext context = (ZoneAddressContext) RpcInternalContext.getContext().getAttachment("_elastic_context");
        assertEquals("RZ01A", context.getTargetZone());
        assertEquals("62", context.getUid());
        assertEquals("idc2", context.getTargetDataCenter());
        assertEquals("SH", context.getTargetRegion());
        assertTrue(context.isLdcSwitch());
        assertEquals("REGISTRY", RpcInternalContext.getContext().getAttachment("_router_record"));

        // a generic call takes the uid from an AlipayGenericContext, the fifth argument
        bootstrap.getConsumerConfig().setGeneric(true);
        AlipayGenericContext generic = new AlipayGenericContext();
        generic.setUid("12");
        SofaRequest request = ZoneTestSupport.request("$genericInvoke", "get", new String[0], new Object[0], null, generic);
        assertEquals("10.0.0.1", hosts(route(bootstrap, new DsrRegistryRouter(), request)));
    }

    @Test
    public void withoutUidOrZoneModeTheDefaultGroupThenDataCentreThenAllButGateway() {
        // No rule exists for com.example.Other, so no uid is found and the "_DEFAULT" group wins.
        ConsumerBootstrap<Object> bootstrap = ZoneTestSupport.consumer("com.example.Other",
            ZoneTestSupport.addresses("_DEFAULT=bolt://10.0.0.5:12200;" + ZONES));
        // zone mode on, no rule for the service: no uid, so no LDC switch
        assertEquals("10.0.0.5", hosts(route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get", "62"))));
        assertFalse(((ZoneAddressContext) RpcInternalContext.getContext().getAttachment("_elastic_context")).isLdcSwitch());

        // Zone mode goes off and the context is removed, so the attachment from the first call
        // cannot defeat the assertNull below.
        ZoneTestSupport.zoneMode(false);
        RpcInternalContext.removeContext();
        // Group "a" holds one provider in data centre dc1 and one in region HZ.
        bootstrap = ZoneTestSupport.consumer("com.example.Account", ZoneTestSupport.addresses(
            "a=bolt://10.0.2.1:12200?datacenter=dc1,bolt://10.0.2.2:12200?region=HZ;" + ZONES));
        assertEquals("10.0.2.1,10.0.2.2,10.0.0.1,10.0.1.1",
            hosts(route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get", "62"))));
        assertNull(RpcInternalContext.getContext().getAttachment("_elastic_context"));

        // With the hybrid cloud router switch on and this process in dc1, only the dc1 provider of
        // group "a" remains. With dc9 the test expects the other provider, 10.0.2.2.
        bootstrap.getConsumerConfig().setParameter("hybridcloud.router.enable", "true");
        com.alipay.zoneclient.api.EnterpriseZoneClientHolder.self_datacenter = "dc1";
        assertEquals("10.0.2.1", hosts(route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get"))));
        com.alipay.zoneclient.api.EnterpriseZoneClientHolder.self_datacenter = "dc9";
        assertEquals("10.0.2.2", hosts(route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get"))));
        // The static data centre goes back to null so later tests see none.
        com.alipay.zoneclient.api.EnterpriseZoneClientHolder.self_datacenter = null;
    }

    @Test
    public void anEmptyTargetZoneGivesNoOtherZoneAndTheGatewayRouterFails() {
        // Only RZ00A exists here. Uid "62" maps to RZ01A, finds no group, and the router returns
        // null rather than an empty list.
        ConsumerBootstrap<Object> bootstrap = ZoneTestSupport.consumer("com.example.Account",
            ZoneTestSupport.addresses("RZ00A=bolt://10.0.0.1:12200"));
        assertNull(route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get", "62")));

        // An empty context has no target zone. The gateway router reports this by throwing with
        // the ERROR_LDC_TARGET_ZONE_EMPTY log text.
        RpcInternalContext.getContext().setAttachment("_elastic_context", new ZoneAddressContext());
        try {
            route(bootstrap, new HybridCloudGatewayRouter(), ZoneTestSupport.request("get", "62"));
            fail();
        } catch (RuntimeException e) {
            assertEquals(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_TARGET_ZONE_EMPTY), e.getMessage());
        }
    }

    @Test
    public void anEmptyListAndNoGroupForTheTargetZoneGiveNoProviders() {
        ConsumerBootstrap<Object> bootstrap = ZoneTestSupport.consumer("com.example.Account",
            ZoneTestSupport.addresses("RZ00A=bolt://10.0.0.1:12200"));
        DsrRegistryRouter router = new DsrRegistryRouter();
        router.init(bootstrap);
        // An empty input list, like a missing target group, gives null.
        assertNull(router.route(ZoneTestSupport.request("get", "62"), new ArrayList<ProviderInfo>()));
    }

    @Test
    public void hybridCloudGatewayRouterSendsCallsForAnotherRegionToTheGateway() {
        ConsumerBootstrap<Object> bootstrap = ZoneTestSupport.consumer("com.example.Account", ZoneTestSupport.addresses(ZONES));
        // The gateway router loads only when the hybridcloud.gateway.enable parameter is set and a
        // listener is present. Loading wraps that listener in a
        // WrapperGatewayProviderInfoListener.
        assertFalse(new HybridCloudGatewayRouter().needToLoad(bootstrap));
        bootstrap.getConsumerConfig().setParameter("hybridcloud.gateway.enable", "true");
        ProviderInfoListener listener = new ProviderInfoListener() {
            public void addProvider(ProviderGroup group) {
            }

            public void removeProvider(ProviderGroup group) {
            }

            public void updateProviders(ProviderGroup group) {
            }

            public void updateAllProviders(List<ProviderGroup> groups) {
            }
        };
        bootstrap.getConsumerConfig().setProviderInfoListener(listener);
        assertTrue(new HybridCloudGatewayRouter().needToLoad(bootstrap));
        assertTrue(bootstrap.getConsumerConfig().getProviderInfoListener() instanceof WrapperGatewayProviderInfoListener);

        // The registry router runs first so the context holds the target zone for uid "12". That
        // call needs no gateway, so the gateway router returns null and sets no zone prop.
        route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get", "12"));
        SofaRequest local = ZoneTestSupport.request("get", "12");
        assertNull(route(bootstrap, new HybridCloudGatewayRouter(), local));
        assertNull(local.getRequestProp("x-mosng-ldc-target-zone"));

        route(bootstrap, new DsrRegistryRouter(), ZoneTestSupport.request("get", "62"));
        SofaRequest remote = ZoneTestSupport.request("get", "62");
        assertEquals("10.9.9.9", hosts(route(bootstrap, new HybridCloudGatewayRouter(), remote)));
        assertEquals("RZ01A", remote.getRequestProp("x-mosng-ldc-target-zone"));
        assertEquals("idc2", remote.getRequestProp("x-mosng-ldc-target-idc"));
    }

    @Test
    public void groupRouterPrefersTheCallersGroupThenTheDefaultGroup() {
        // DEV_GROUP and DEFAULT_GROUP are writable statics. Their old values are kept here and
        // restored in the finally block.
        String devGroup = GroupHolder.DEV_GROUP;
        String defaultGroup = GroupHolder.DEFAULT_GROUP;
        try {
            GroupHolder.DEV_GROUP = "dev1";
            GroupHolder.DEFAULT_GROUP = "base";
            ProviderConfig<Object> provider = new ProviderConfig<Object>();
            // The provider is tagged with this container's DEV_GROUP as its "group" parameter.
            GroupRouterHelper.injectProviderParameter(provider);
            assertEquals("dev1", provider.getParameter("group"));
            // GroupRouter reads and writes the "group" baggage item of the current span, so a span
            // is pushed first.
            SofaTracerSpan span = new SofaTracerSpan(new SofaTracerSpanContext("t1", "0"), 0);
            SofaTraceContextHolder.getSofaTraceContext().push(span);
            ConsumerBootstrap<Object> bootstrap = ZoneTestSupport.consumer("com.example.Account", null);
            GroupRouter router = new GroupRouter();
            // Three providers of one group: one in dev2, one in BASE, and one with no group.
            List<ProviderInfo> providers = ZoneTestSupport.addresses(
                "g=bolt://10.0.3.1:1?group=dev2,bolt://10.0.3.2:1?group=BASE,bolt://10.0.3.3:1")
                .getProviderInfos("g");

            // no group in the baggage: this container's group is dyed in, and has no provider
            assertEquals("10.0.3.2", hosts(router.route(ZoneTestSupport.request("get"), providers)));
            // With no group in the baggage, the router writes dev1 into it. No provider is in
            // dev1, so the default group "base" is used, and it matches the provider tagged "BASE"
            // despite the different case.
            assertEquals("dev1", span.getBaggageItem("group"));
            span.setBaggageItem("group", "dev2");
            // A baggage group that a provider has, dev2, picks just that provider.
            assertEquals("10.0.3.1", hosts(router.route(ZoneTestSupport.request("get"), providers)));
            // With no default group and no provider in dev3, the router falls back to all three
            // providers.
            GroupHolder.DEFAULT_GROUP = null;
            span.setBaggageItem("group", "dev3");
            assertEquals(3, router.route(ZoneTestSupport.request("get"), providers).size());
        } finally {
            GroupHolder.DEV_GROUP = devGroup;
            GroupHolder.DEFAULT_GROUP = defaultGroup;
        }
    }
}
