/*
 * Checks LdcProviderManager against LDC config pushed through ZoneTestSupport. Route rules map a
 * service or "service:method" to an expression over the call arguments, and cell lists decide
 * whether a provider is published. extractRouteId works from a consumer config and a request;
 * needToPublishToRegistry from a provider config alone. Zone mode is on after setUp; with it off,
 * tests expect no route id and every provider published.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.ZoneTestSupport;
import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.config.ApplicationConfig;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.ProviderConfig;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Route id and publish decision of the LDC providers, from the DRM resource's pushed config.
 */
public class LdcProviderManagerTest {

    /**
     * Consumer of Account with app ldcApp, shared by the route tests.
     */
    private final ConsumerConfig<Object> consumer = new ConsumerConfig<Object>().setInterfaceId("com.example.Account")
                                                      .setApplication(new ApplicationConfig().setAppName("ldcApp"));

    @Before
    public void setUp() {
        ZoneTestSupport.zoneMode(true);
        // First argument holds route rules, second the cells. Account routes by args[0];
        // Account:transfer adds "" to args[1], so 15 gives "15"; Other gives "7" when args[0] is
        // "x" and nil otherwise.
        ZoneTestSupport.pushLdcConfig("[{'serviceName':'com.example.Account','rule':'args[0]'},"
                                      + "{'serviceName':'com.example.Account:transfer','rule':'args[1] + \"\"'},"
                                      + "{'serviceName':'com.example.Other','rule':'args[0] == \"x\" ? \"7\" : nil'}]",
            "[{'serviceName':'com.example.Account','cell':'rz01,gz00'},{'serviceName':'com.example.Local','cell':'rz00'}]");
    }

    private LdcRouteJudgeResult extract(ConsumerConfig<Object> config, String method, Object... args) {
        return LdcProviderManager.getInstance().extractRouteId(config, ZoneTestSupport.request(method, args));
    }

    @Test
    public void routeIdComesFromTheMethodRuleElseTheServiceRule() {
        // get has no method rule, so the service rule's args[0] gives "62".
        LdcRouteJudgeResult result = extract(consumer, "get", "62");
        assertTrue(result.isSuccess());
        assertEquals("62", result.getRouteId());
        // The transfer rule wins over the service rule: args (62, 15) give "15".
        assertEquals("15", extract(consumer, "transfer", "62", 15).getRouteId());

        ZoneTestSupport.zoneMode(false);
        assertFalse(extract(consumer, "get", "62").isSuccess());
    }

    @Test
    public void aRuleThatDoesNotMatchOrNoRuleGivesNoRouteId() {
        ConsumerConfig<Object> other = new ConsumerConfig<Object>().setInterfaceId("com.example.Other");
        // The Other rule yields nil for "y", so no route; "x" gives "7"; None has no rule at all.
        assertFalse(extract(other, "get", "y").isSuccess());
        assertEquals("7", extract(other, "get", "x").getRouteId());
        assertFalse(extract(new ConsumerConfig<Object>().setInterfaceId("com.example.None"), "get", "1").isSuccess());
    }

    @Test
    public void publishesWhereTheCellsMatchThisZone() {
        LdcProviderManager manager = LdcProviderManager.getInstance();
        // Account, with cells rz01,gz00, is not published here; Local, with rz00, is; a service
        // with no cell entry is published.
        assertFalse(manager.needToPublishToRegistry(new ProviderConfig<Object>().setInterfaceId("com.example.Account")));
        assertTrue(manager.needToPublishToRegistry(new ProviderConfig<Object>().setInterfaceId("com.example.Local")));
        assertTrue(manager.needToPublishToRegistry(new ProviderConfig<Object>().setInterfaceId("com.example.None")));

        ZoneTestSupport.zoneMode(false);
        // Outside zone mode Account is published after all.
        assertTrue(manager.needToPublishToRegistry(new ProviderConfig<Object>().setInterfaceId("com.example.Account")));
    }

    @Test
    public void strictModeAddsTheDefaultProvidersAfterTheDrmOnes() {
        // strictLdcMode is a static field, so it is saved here and restored in finally for other
        // tests.
        String strict = LdcProviderManager.strictLdcMode;
        try {
            LdcProviderManager.strictLdcMode = "true";
            // A new manager built while the flag is "true", instead of the singleton made by
            // earlier tests.
            LdcProviderManager manager = new LdcProviderManager();
            assertEquals("62", manager.extractRouteId(consumer, ZoneTestSupport.request("get", "62")).getRouteId());
            assertFalse(manager.extractRouteId(new ConsumerConfig<Object>().setInterfaceId("com.example.None"),
                ZoneTestSupport.request("get", "1")).isSuccess());
            // In strict mode Account is still not published here.
            assertFalse(manager.needToPublishToRegistry(new ProviderConfig<Object>().setInterfaceId("com.example.Account")));
        } finally {
            LdcProviderManager.strictLdcMode = strict;
        }
    }
}
