/*
 * Drives one client, started from ZoneRules.RULE with the stub rule server as its zonemng URL, by
 * pushing values to the coordinator's DRM attributes and checking the effect of each push. The
 * pushes cover the rule itself, zone colours, the gray key, IDC domain rewriting, the drFlag
 * switch and decision-rule routing. Both rule callbacks append the rule version to one shared
 * list, so the order in which they fire can be checked. Several tests push their values back at
 * the end because the client and the DRM resources are shared by the whole class.
 */
package com.alipay.zoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alipay.common.tracer.internal.util.TracerSysContextUtil;
import com.alipay.drm.client.DRMClient;
import com.alipay.routeclient.FlowRule;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouterValue;
import com.alipay.routeclient.api.ZoneRuleUpdateCallback;
import com.alipay.zoneclient.internal.OnlineDomainChangeStrategy;
import com.alipay.zoneclient.internal.TargetZoneConverter;
import com.alipay.zoneclient.internal.api.TargetZoneSupplier;
import com.alipay.zoneclient.util.ZoneClientUtil;
import com.alipay.zoneclient.zoneapi.support.RpcServiceInvokerContext;

import stubs.servers.ZoneRuleServer;

/**
 * Jobs 7 to 9: pushes to the DRM resources, rule-update callbacks, drFlag cut-over and decision
 * routing with the decision rule from the rule server.
 */
public class ZoneDrmTest {

    private static final String   COORDINATOR = "com.alipay.routeclient.DefaultRouteCoordinator";
    /**
     * Decision rule version 2: RPC service com.x.Svc method pay has the entry '21', and its route
     * marks RZ00A as RDR for ONLINE traffic and LDR for PRESS traffic.
     */
    private static final String   DECISION    = ("{'version':'2','rules':[{'services':{'RPC':{'com.x.Svc':{'pay':'21'}}},"
                                                 + "'route':{'type':'DR','details':{'ONLINE':{'RZ00A':'RDR'},'PRESS':{'RZ00A':'LDR'}}}}]}")
                                                  .replace('\'', '"');
    /**
     * Static and filled by the callbacks from init onward, so its contents depend on which pushes
     * have already run.
     */
    private static final List<String> versions = new ArrayList<String>();
    private static ZoneRuleServer server;

    @BeforeClass
    public static void start() throws Exception {
        // The stub holds DECISION under version "2" for the client to fetch through the zonemng
        // URL.
        server = new ZoneRuleServer(0).putDecisionRule("2", DECISION);
        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName("drmApp");
        config.setVipList(ZoneRules.RULE);
        config.setZonemngUrl(server.getUrl());
        // The VIP callback gets the rule list and records the version of its first entry.
        config.setVipAddressCallback(rules -> versions.add("vip:" + rules.get(0).getVersion()));
        config.setZoneRuleUpdateCallbacks(new ArrayList<ZoneRuleUpdateCallback>(Collections.singletonList(
            (ZoneRuleUpdateCallback) (FlowRule rule) -> versions.add("rule:" + rule.getVersion()))));
        new ZoneClientUtil().init(config);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    private static void push(String attribute, String value) {
        DRMClient.getInstance().push(COORDINATOR, attribute, value);
    }

    private static String route(String uid, String drFlag) {
        // Passes the drFlag in the RouterValue's extra map; the last drFlag check sets it through
        // the tracer instead.
        return ZoneClientUtil.route(new RouterValue(uid, null, Collections.singletonMap("drFlag", drFlag))).getZoneName();
    }

    @Test
    public void pushedZoneInfoReplacesTheRuleAndCallsBack() {
        // Init has already called both callbacks once for version 1, the VIP callback first.
        assertEquals(Arrays.asList("vip:1", "rule:1"), versions);
        assertEquals("RZ01A", ZoneClientUtil.route("62").getZoneName());
        // Version 3 moves RG2's normal weight by exact text swaps: RZ00B's routeWeigth goes from 0
        // to 100 and RZ01A's from 100 to 0, so uid 62 should move to RZ00B.
        push("zoneInfo", ZoneRules.RULE.replace("\"version\":\"1\"", "\"version\":\"3\"")
            .replace("\"RZ00B\",\"zoneType\":\"RZ\",\"routeWeigth\":0", "\"RZ00B\",\"zoneType\":\"RZ\",\"routeWeigth\":100")
            .replace("\"RZ01A\",\"zoneType\":\"RZ\",\"routeWeigth\":100", "\"RZ01A\",\"zoneType\":\"RZ\",\"routeWeigth\":0"));
        assertEquals("RZ00B", ZoneClientUtil.route("62").getZoneName());
        assertEquals(Arrays.asList("vip:1", "rule:1", "vip:3", "rule:3"), versions);
        // Restores the original rule for the other tests; this push fires the callbacks again
        // after the list has been checked.
        push("zoneInfo", ZoneRules.RULE);
    }

    @Test
    public void pushedColorsAndGrayKeySteerRouting() {
        // Pushed format: a colour, a colon and a comma-separated zone list, with colours separated
        // by semicolons.
        push("zoneColor", "blue:RZ00A,RZ01A;red:RZ00B");
        // The local zone RZ00A is blue, and the colour comes back in upper case.
        assertEquals("BLUE", ZoneClientUtil.queryColorByZone());
        assertEquals(Arrays.asList("RZ00A", "RZ01A"), ZoneClientUtil.queryZonesByColor("blue"));
        assertTrue(ZoneClientUtil.checkSameColorZone("rz00a", "RZ01A"));
        assertFalse(ZoneClientUtil.checkSameColorZone("RZ00A", "RZ00B"));
        // load test of uid 62 goes to a zone of the local colour, not to the weighted RZ00B
        assertEquals("RZ01A", ZoneClientUtil.route("6C").getZoneName());
        push("zoneColor", "blue:RZ00A;blue:RZ00B");
        assertEquals("BLUE", ZoneClientUtil.queryColorByZone("RZ01A"));
        // An empty push clears the colours, so load-test uid 6C goes back to RG2's mark weights:
        // 100 on RZ00B and 0 on RZ01A.
        push("zoneColor", "");
        assertEquals("RZ00B", ZoneClientUtil.route("6C").getZoneName());

        // The gray key map sends key beta to RZ00B, which overrides uid 62's normal route to
        // RZ01A.
        push("grayKey", "{'beta':'RZ00B'}");
        RouterValue rv = new RouterValue("62", null, null);
        rv.setGrayKey("beta");
        assertEquals("RZ00B", ZoneClientUtil.route(rv).getZoneName());
    }

    @Test
    public void pushedIdcDomainSwitchRewritesDomains() {
        // While the switch is off, the domain passes through unchanged.
        assertEquals("app.example.com", ZoneClientUtil.generateDomain("app.example.com", "62", null));
        push("idcDomainSwitch", "true");
        push("idcDomainScope", "app.example.com");
        // uid 62 routes to RZ01A in idc2, so the host's first label gets the IDC name appended:
        // app becomes appidc2.
        assertEquals("appidc2.example.com", ZoneClientUtil.generateDomain("app.example.com", "62", null));
        // Given zone RZ00B in idc1, the existing idc2 suffix is replaced with idc1, and the scheme
        // and path are kept.
        assertEquals("http://appidc1.example.com/x", ZoneClientUtil.generateDomain("http://appidc2.example.com/x", null, "RZ00B"));
        // A host outside idcDomainScope stays as it is.
        assertEquals("other.example.com", ZoneClientUtil.generateDomain("other.example.com", "62", null));
        ZoneClientUtil.registDomainChangeStrategy(new OnlineDomainChangeStrategy());
        // With OnlineDomainChangeStrategy registered, the test expects even the out-of-scope host
        // to get the zone's IDC name.
        assertEquals("otheridc1.example.com", ZoneClientUtil.generateDomain("other.example.com", null, "RZ00B"));
        push("idcDomainSwitch", "false");
    }

    @Test
    public void drFlagCutsUidsOverOnlyWhileEnabled() {
        // A UID-type flag of version 9 with isP 0 and range 10~20; uid 12 lies inside the range
        // and uid 21 outside it.
        String uidFlag = "type:UID;ver:9;isP:0;R:10~20";
        // The flag has no effect until drFlagEnable is pushed true.
        assertEquals("RZ00A", route("12", uidFlag));
        push("drFlagEnable", "true");
        // Once enabled, uid 12 leaves RG1's RZ00A for RZ01A, the zone that RG1's rdr group RG2
        // uses under normal weights.
        assertEquals("RZ01A", route("12", uidFlag));
        assertEquals("RZ00A", route("21", uidFlag));
        // An IDC-type flag naming idc1 moves uid 30, which also belongs to RG1 in idc1, to RZ01A.
        assertEquals("RZ01A", route("30", "type:IDC;ver:9;isP:0;R:idc1"));
        // a flag of the rule's own version is ignored
        assertEquals("RZ00A", route("12", "type:UID;ver:1;isP:0;R:10~20"));
        // The same flag put in the tracer's penetrate attribute is picked up by route(String),
        // which has no RouterValue.
        TracerSysContextUtil.putPenetrateAttribute("drFlag", uidFlag);
        try {
            assertEquals("RZ01A", ZoneClientUtil.route("12").getZoneName());
        } finally {
            // Clearing the attribute and turning the switch off in finally keeps the flag from
            // reaching other tests.
            TracerSysContextUtil.putPenetrateAttribute("drFlag", null);
            push("drFlagEnable", "false");
        }
    }

    @Test
    public void decisionRuleFromServerRedirectsTargetZone() {
        RpcServiceInvokerContext pay = new RpcServiceInvokerContext();
        pay.setServiceType("RPC");
        pay.setService("com.x.Svc");
        pay.setMethod("pay");
        TargetZoneSupplier rz00a = () -> "RZ00A";
        // Before the decision switch is on, the supplier's zone is returned unchanged.
        assertEquals("RZ00A", TargetZoneConverter.eval(rz00a, pay));

        push("decisionRuleSwitchEnable", "true");
        push("decisionRuleVersion", "2");
        // Pushing version 2 makes the client hold the stub's rule 2, as the version check shows.
        assertEquals("2", ZoneClientUtil.getRouteStrategy().getDecisionRuleInfo().getVersion());
        // ONLINE: RZ00A is cut over remotely (RDR), so its group's rdr group RG2 takes the call
        assertEquals("RZ01A", TargetZoneConverter.eval(rz00a, pay));
        // Passing true returns the PRESS map, which for this rule is RZ00A=LDR.
        assertEquals("{RZ00A=LDR}", ZoneClientUtil.getRouteStrategy()
            .queryAppDecisionRoute(new String[] { "RPC", "com.x.Svc", "pay" }, true).toString());
        pay.setMethod("refund");
        // Method refund has no entry in the rule, so the supplied zone stays.
        assertEquals("RZ00A", TargetZoneConverter.eval(rz00a, pay));

        // uncompressed: version 3 comes as plain JSON and keeps ONLINE RZ00A calls in place
        server.putDecisionRule("3", DECISION.replace("\"2\"", "\"3\"").replace("\"RDR\"", "\"LDR\""));
        // Version 3 is then fetched as plain JSON; the finally pushes true back for later tests.
        push("unCompress", "false");
        try {
            push("decisionRuleVersion", "3");
            assertEquals("3", ZoneClientUtil.getRouteStrategy().getDecisionRuleInfo().getVersion());
            pay.setMethod("pay");
            // Rule 3 marks ONLINE RZ00A as LDR, so the pay call now stays in RZ00A.
            assertEquals("RZ00A", TargetZoneConverter.eval(rz00a, pay));
        } finally {
            push("unCompress", "true");
        }
    }
}
