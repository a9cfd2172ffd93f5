/*
 * Starts one client for the whole class from ZoneRules.RULE, with local zone RZ00A, and checks uid
 * and elastic routing, topology queries, VIP rewriting, disaster status and failover against that
 * rule. Most expected values follow from uid % 100 and the group ranges and weights in ZoneRules.
 * For example, uid 62 lies in RG2, where RZ01A has normal weight 100 and RZ00B has 0, so 62 routes
 * to RZ01A. The elastic rule test builds its own strategy, swaps it in, and puts the started one
 * back in finally.
 */
package com.alipay.zoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alipay.antvip.client.AntVipClient4CE;
import com.alipay.routeclient.DataSourceType;
import com.alipay.routeclient.DisasterStatusEnum;
import com.alipay.routeclient.ElasticStatusEnum;
import com.alipay.routeclient.FailoverContext;
import com.alipay.routeclient.IdcZoneInfo;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.zoneclient.internal.BizElastic;
import com.alipay.zoneclient.internal.DefaultZoneRouteStrategy;
import com.alipay.zoneclient.util.ZoneClientUtil;
import com.alipay.zoneclient.zoneapi.ZoneClientException;

/**
 * Jobs 2 to 6 on a client started from {@link ZoneRules#RULE}: uid and elastic routing, topology
 * queries, VIP rewriting, disaster status and failover.
 */
public class ZoneRoutingTest {

    @BeforeClass
    public static void start() {
        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName("routingApp");
        config.setVipList(ZoneRules.RULE);
        new ZoneClientUtil().init(config);
    }

    /**
     * Accepts lists of ZoneInfo or IdcZoneInfo; an element of any other type fails the cast.
     */
    static List<String> names(List<?> zones) {
        List<String> names = new ArrayList<String>();
        for (Object zone : zones) {
            names.add(zone instanceof ZoneInfo ? ((ZoneInfo) zone).getZoneName() : ((IdcZoneInfo) zone).getName());
        }
        return names;
    }

    @Test
    public void routesUidsByGroupAndWeight() {
        // 12 % 100 = 12 lies in RG1's range 0~49, whose only zone is RZ00A.
        assertEquals("RZ00A", ZoneClientUtil.route("12").getZoneName());
        assertEquals("RZ01A", ZoneClientUtil.route(62).getZoneName());
        // a trailing A-J marks load test: 6C is uid 62, routed with the mark weights
        assertEquals("RZ00B", ZoneClientUtil.route("6C").getZoneName());
        // The last digit is replaced by a letter, 2 becoming C; in the same way 6B is marked uid
        // 61.
        assertEquals("6C", ZoneClientUtil.convertToMarkUid("62"));
        // -1 and -2 are the ranges of GZG1 and CZG1, so they reach the default G and C zones.
        assertEquals("GZ00A", ZoneClientUtil.route("-1").getZoneName());
        assertEquals("CZ00A", ZoneClientUtil.route("-2").getZoneName());
        // uid 61 is in RG2, so its default zones are RZ00B and RZ01A; it also lies in EG1's
        // elastic range 60~69, which gives RZ01B.
        assertEquals(Arrays.asList("RZ00B", "RZ01A"), names(ZoneClientUtil.getUidZone("61").getDefaultZones()));
        assertEquals(Arrays.asList("RZ01B"), names(ZoneClientUtil.getProdUidZone("61").getElasticZones()));
    }

    @Test
    public void uidOutsideEveryGroupFallsBackToDefaultGzone() {
        // -7 matches no group range, so route falls back to the default G zone while getUidZone
        // reports no default zones.
        assertEquals("GZ00A", ZoneClientUtil.route("-7").getZoneName());
        assertTrue(ZoneClientUtil.getUidZone("-7").getDefaultZones().isEmpty());
    }

    @Test
    public void uidThatIsNotANumberIsRefused() {
        // Both a non-numeric uid and an empty uid must raise ZoneClientException.
        for (String uid : new String[] { "1x", "" }) {
            try {
                ZoneClientUtil.route(uid);
                fail(uid);
            } catch (ZoneClientException expected) {
            }
        }
    }

    @Test
    public void routesElasticUidsByEid() {
        // false reads the rule's ONLINE entry (ELASTIC) and true reads its PRESS entry (NORMAL),
        // so the flag selects load-test traffic.
        assertEquals(ElasticStatusEnum.ELASTIC, ZoneClientUtil.getElasticStatus(false));
        assertEquals(ElasticStatusEnum.NORMAL, ZoneClientUtil.getElasticStatus(true));
        assertEquals(Arrays.asList("e1"), ZoneClientUtil.getElasticValues(false));
        assertTrue(ZoneClientUtil.isEidElastic("e1", false));
        // 61 is elastic and e1 is a listed elastic id, so the call goes to EG1's RZ01B; with e2 it
        // keeps RG2's RZ01A, and uid 12 lies outside 60~69.
        assertEquals("RZ01B", ZoneClientUtil.elasticRoute("61", "e1").getZoneName());
        assertEquals("RZ01A", ZoneClientUtil.elasticRoute("61", "e2").getZoneName());
        assertEquals("RZ00A", ZoneClientUtil.elasticRoute("12", "e1").getZoneName());
        // load-test traffic is not elastic in this rule
        assertEquals("RZ00B", ZoneClientUtil.elasticRoute("6B", "e1").getZoneName());
        assertTrue(ZoneClientUtil.isElastic("61"));
        assertFalse(ZoneClientUtil.isElastic("12"));
        // The planned elastic range 58~61 is given to the running strategy; the test expects only
        // 58 and 59 back for online traffic and none for load test.
        ZoneClientUtil.getRouteStrategy().setPlannedInfo("{'elasticUidPlan':[{'elasticGroup':'EG1','elasticUidMultiRange':'58~61'}]}");
        assertEquals(Arrays.asList(58, 59), ZoneClientUtil.getPlannedElasticUidList(false));
        assertEquals(Arrays.asList(), ZoneClientUtil.getPlannedElasticUidList(true));
    }

    @Test
    public void answersElasticRuleQueries() {
        // A separate strategy built from the same rule plus an elastic business rule, so the
        // class-wide strategy stays untouched.
        DefaultZoneRouteStrategy strategy = new DefaultZoneRouteStrategy();
        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName("elasticRuleApp");
        config.setVipList(ZoneRules.RULE);
        // Lists app payApp and the RPC service key com.x.Svc:1.0 with method pay; the service key
        // carries a version after a colon.
        config.setElasticRuleStr("{'version':'5','elasticBiz':{'APP':{'payApp':'21'},'RPC':{'com.x.Svc:1.0':{'pay':'20'}}}}");
        strategy.init(config);
        ZoneRouteStrategy started = ZoneClientUtil.getRouteStrategy();
        ZoneClientUtil.setRouteStrategy(strategy);
        try {
            assertTrue(ZoneClientUtil.isAppElastic("payApp", false));
            assertFalse(ZoneClientUtil.isAppElastic("otherApp", false));
            // load-test traffic is not elastic in this rule
            assertFalse(ZoneClientUtil.isAppElastic("payApp", true));
            // With a null version the test expects the 1.0 entry to match, while version 2.0 finds
            // no entry.
            BizElastic pay = ZoneClientUtil.isRpcElastic("com.x.Svc", null, null, "pay");
            assertTrue(pay.isElastic());
            assertFalse(pay.isUseDefaultEid());
            assertFalse(ZoneClientUtil.isRpcElastic("com.x.Svc", "2.0", null, "pay").isElastic());
        } finally {
            ZoneClientUtil.setRouteStrategy(started);
        }
    }

    @Test
    public void answersTopologyQueries() throws Exception {
        // With no argument the query returns the local zone RZ00A.
        assertEquals("RZ00A", ZoneClientUtil.queryZoneInfo().getZoneName());
        assertEquals("idc2", ZoneClientUtil.getIdcByZone("RZ01B"));
        // Six zones in all: four in idc1 under HZ and two in idc2 under SH.
        assertEquals(6, ZoneClientUtil.queryAllZoneInfo().size());
        assertEquals("HZ", ZoneClientUtil.getCurrentCity().getName());
        assertEquals(2, ZoneClientUtil.getCityIdcInfo().size());
        assertEquals("idc2", ZoneClientUtil.getZoneCityIdc("RZ01A").get(0).getName());
        Map<String, List<String>> cityZones = new TreeMap<String, List<String>>();
        // The "RZ" filter keeps only R zones, and the TreeMap sorts the cities so that the string
        // compare below is stable.
        for (Map.Entry<String, List<IdcZoneInfo>> city : ZoneClientUtil.getCityAllZones("RZ").entrySet()) {
            cityZones.put(city.getKey(), names(city.getValue()));
        }
        assertEquals("{HZ=[RZ00A, RZ00B], SH=[RZ01A, RZ01B]}", cityZones.toString());
        assertEquals("GZ00A", ZoneClientUtil.queryDefaultGZone().getZoneName());
        assertEquals("CZ00A", ZoneClientUtil.queryDefaultCZone().getZoneName());
        // Only HZ holds a C zone, CZ00A in idc1.
        assertEquals("CZ00A", ZoneClientUtil.getCityCzone().get("HZ").getZoneName());
        assertEquals("RZ00A", ZoneClientUtil.getCloselyRzone().getZoneName());
        assertTrue(ZoneClientUtil.checkSameCityZone("RZ00A", "rz00b"));
        assertFalse(ZoneClientUtil.checkSameCityZone("RZ00A", "RZ01A"));
        // RZ00B and RZ01A both belong to RG2, while RZ00A belongs to RG1.
        assertTrue(ZoneClientUtil.zoneSameGroup("RZ00B", "RZ01A", null));
        assertFalse(ZoneClientUtil.zoneSameGroup("RZ00A", "RZ01A", null));
        // EG1's drRule entry names RG2 as its rdr group, which is the group the test expects.
        assertEquals("RG2", ZoneClientUtil.getCorrespondSourceGroup("EG1").getGroupName());
    }

    @Test
    public void sameCityCheckOfUnknownZoneFailsWithItsCode() {
        // An unknown zone and a null zone name each fail with a different code.
        try {
            ZoneClientUtil.checkSameCityZone("RZ00A", "RZ99X");
            fail();
        } catch (ZoneClientException e) {
            assertEquals(40592002, e.getCode());
        }
        try {
            ZoneClientUtil.checkSameCityZone(null, "RZ00A");
            fail();
        } catch (ZoneClientException e) {
            assertEquals(40592000, e.getCode());
        }
    }

    @Test
    public void rewritesVipUrlToTheZoneDomain() {
        // no VIP of the app in the local zone: the default G zone serves it
        assertEquals("http://app-pool.gz00a.example.com:8080/p", ZoneClientUtil.getVipUrl("http://app-pool:8080/p", false));
        // uid 62 routes to RZ01A, so that zone's domain is appended to the host, and the port and
        // path are kept.
        assertEquals("http://app-pool.rz01a.example.com:8080/p",
            ZoneClientUtil.getVipUrl("svc", "http://app-pool:8080/p", "62", false, false));
        // Once the VIP client knows this domain, the app has a VIP in the local zone, so the host
        // gets RZ00A's domain.
        AntVipClient4CE.getInstance().addDomain("local-pool.rz00a.example.com");
        assertEquals("local-pool.rz00a.example.com/x", ZoneClientUtil.getVipUrl("svc", "local-pool/x", false));
    }

    @Test
    public void reportsDisasterStatusAndFailoverZones() {
        // The ONLINE NORMAL map lists uid 12 as REMOTE, and uid 13 has no entry.
        assertEquals(DisasterStatusEnum.REMOTE, ZoneClientUtil.getDisasterStatus("12", false));
        assertEquals(DisasterStatusEnum.NORMAL, ZoneClientUtil.getDisasterStatus("13", false));
        // The ELASTIC map lists uid 61 as LOCAL.
        assertEquals(DisasterStatusEnum.LOCAL, ZoneClientUtil.getProdDisasterStatus("61", true));
        try {
            // Asking for elastic status of uid 12, which lies outside 60~69, must throw.
            ZoneClientUtil.getDisasterStatus("12", true);
            fail("12 is no elastic uid");
        } catch (ZoneClientException expected) {
        }
        // RFO for uid 12 goes to RG1's rdr group RG2 and its zone RZ01A, while LFO stays in RZ00A.
        assertEquals("RZ01A", failover("12", DataSourceType.RFO, false));
        assertEquals("RZ00A", failover("12", DataSourceType.LFO, false));
        // For elastic uid 61, OL gives EG1's RZ01B, and RFO goes to EG1's rdr group RG2 and its
        // zone RZ01A.
        assertEquals("RZ01B", failover("61", DataSourceType.OL, true));
        assertEquals("RZ01A", failover("61", DataSourceType.RFO, true));
    }

    private static String failover(String uid, DataSourceType type, boolean elastic) {
        // The eid is always "e1", which is the elastic id that the rule lists.
        return ZoneClientUtil.getFailoverZone(new FailoverContext(uid, "e1", type, elastic)).getZoneName();
    }
}
