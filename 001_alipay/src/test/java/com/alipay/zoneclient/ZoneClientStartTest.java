/*
 * Checks that the client can start from each rule source: a rule string set in the config, a DRM
 * push, the HTTP rule server, and the cache file when the server is dead or accepts no connection.
 * A final test checks that init fails and registers nothing when no source answers. Tests that
 * fetch from the server delete the cache first and then expect it to be written, while the
 * fallback tests write the cache first. Each test uses its own app name, and the shared factory is
 * queried by that name.
 */
package com.alipay.zoneclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.alipay.drm.client.DRMClient;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.zoneclient.internal.DefaultRouteStrategyFactory;
import com.alipay.zoneclient.util.ZoneClientUtil;

import stubs.servers.ZoneRuleServer;

/**
 * Job 1: the client starts from each rule source in turn.
 */
public class ZoneClientStartTest {

    /**
     * The real cache file under the user's home directory; tests write and delete it, so they
     * change files on the running machine.
     */
    private static final File CACHE = new File(System.getProperty("user.home"), "conf/routerule.txt");

    private static RouteStrategyConfig config(String app) {
        RouteStrategyConfig config = new RouteStrategyConfig();
        config.setAppName(app);
        return config;
    }

    /** A URL where nothing answers. */
    private static String deadUrl() throws Exception {
        // Port 0 lets the stub bind any free port, and stopping it right away leaves a URL with
        // nothing listening behind it.
        ZoneRuleServer server = new ZoneRuleServer(0);
        server.stop();
        return server.getUrl();
    }

    @Test
    public void startsFromConfiguredVipList() {
        RouteStrategyConfig config = config("vipListApp");
        config.setVipList(ZoneRules.RULE);
        // The factory keeps the created strategy under the app name, which the assertSame below
        // relies on.
        ZoneRouteStrategy strategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(config);
        // Zone lookup ignores case, so "rz00a" finds RZ00A.
        assertEquals("RZ00A", strategy.queryZoneInfo("rz00a").getZoneName());
        assertSame(strategy, DefaultRouteStrategyFactory.getInstance().getZoneRouteStrategy("vipListApp"));
    }

    /** The rule with one more part whose only group is the R group XG1 (uids 0~49 in RZ02A). */
    private static String withRGroupOnly(String part) {
        // Inserts the extra part just before the "drRule" key by plain text replacement, then
        // turns single quotes into double quotes as ZoneRules does. For example, "grayInfo" yields
        // "grayInfo":{"groups":[XG1 with zone RZ02A]},"drRule" in the rule.
        return ZoneRules.RULE.replace("\"drRule\"", ("'" + part + "':{'groups':[{'groupName':'XG1','groupType':'RZG',"
            + "'uidStringMultiRange':'0~49','zones':[{'zoneName':'RZ02A','zoneType':'RZ','routeWeigth':100,"
            + "'idcName':'idc1'}]}]},'drRule'").replace('\'', '"'));
    }

    @Test
    public void startsFromRuleWhoseGrayGroupsHoldNoGzoneGroup() {
        RouteStrategyConfig config = config("grayNoGApp");
        config.setVipList(withRGroupOnly("grayInfo"));
        ZoneRouteStrategy strategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(config);
        // RZ02A occurs only in the added group, so finding its group XG1 shows that the extra part
        // was read even though it has no G zone group.
        assertEquals("XG1", strategy.queryZoneInfo("rz02a").zoneGroupGet().getGroupName());
    }

    @Test
    public void startsFromRuleWhoseExtraGroupsHoldNoGzoneGroup() {
        RouteStrategyConfig config = config("extraNoGApp");
        config.setVipList(withRGroupOnly("extraInfo"));
        ZoneRouteStrategy strategy = DefaultRouteStrategyFactory.getInstance().creatZoneRouteStrategy(config);
        assertEquals("XG1", strategy.queryZoneInfo("rz02a").zoneGroupGet().getGroupName());
    }

    @Test
    public void startsFromDrmPushedZoneInfo() {
        // The resource id is the coordinator class name, a dash and the instance id, so this push
        // is the one that instance drm1 reads at init.
        DRMClient.getInstance().push("com.alipay.routeclient.DefaultRouteCoordinator-drm1", "zoneInfo", ZoneRules.RULE);
        RouteStrategyConfig config = config("drmApp");
        config.setInstanceId("drm1");
        new ZoneClientUtil().init(config);
        assertEquals("RZ01B", ZoneClientUtil.getZoneByName("RZ01B").getZoneName());
        // With an instance id set, the cache goes into a subdirectory named after it, next to the
        // default cache file.
        assertTrue(new File(CACHE.getParentFile(), "drm1/routerule.txt").exists());
    }

    @Test
    public void startsFromRuleServerAndCachesTheRule() throws Exception {
        FileUtils.deleteQuietly(CACHE);
        ZoneRuleServer server = new ZoneRuleServer(0).putZoneInfo("RZ00A", ZoneRules.RULE);
        try {
            // The server stops right after init, so the route check below runs on the rule that
            // was already loaded.
            new ZoneClientUtil().init("httpApp", server.getUrl());
        } finally {
            server.stop();
        }
        // 62 % 100 = 62 lies in RG2, where RZ01A has normal weight 100 and RZ00B has 0.
        assertEquals("RZ01A", ZoneClientUtil.route("62").getZoneName());
        // The rule text is plain ASCII, so reading it back as GBK gives the same string that was
        // served.
        assertEquals(ZoneRules.RULE, FileUtils.readFileToString(CACHE, "GBK"));
    }

    @Test
    public void startsFromCacheFileWhenNoServerAnswers() throws Exception {
        FileUtils.writeStringToFile(CACHE, ZoneRules.RULE, StandardCharsets.UTF_8);
        // Nothing answers at the dead URL, so the rule can only come from the cache file written
        // just above.
        new ZoneClientUtil().init("fileApp", deadUrl());
        // 12 % 100 = 12 lies in RG1's range 0~49, whose only zone is RZ00A.
        assertEquals("RZ00A", ZoneClientUtil.route("12").getZoneName());
    }

    /**
     * The 20 second limit bounds how long init may wait on the unanswered connection before it
     * falls back to the cache.
     */
    @Test(timeout = 20000)
    public void startsFromCacheFileWhenServerTakesNoConnection() throws Exception {
        FileUtils.writeStringToFile(CACHE, ZoneRules.RULE, StandardCharsets.UTF_8);
        // a listener whose backlog is full leaves further connection attempts unanswered
        try (ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket first = new Socket("127.0.0.1", full.getLocalPort());
                Socket second = new Socket("127.0.0.1", full.getLocalPort())) {
            // Init runs inside the try, so both sockets keep the backlog full for the whole fetch
            // and close only after it returns.
            new ZoneClientUtil().init("silentApp", "http://127.0.0.1:" + full.getLocalPort());
        }
        assertEquals("RZ00A", ZoneClientUtil.route("12").getZoneName());
    }

    @Test
    public void initFailsWhenNoSourceAnswers() throws Exception {
        // With the cache deleted and a dead URL, no source can supply a rule.
        FileUtils.deleteQuietly(CACHE);
        ZoneClientUtil client = new ZoneClientUtil();
        String url = deadUrl();
        try {
            client.init("noRuleApp", url);
            fail("started without a rule");
        } catch (RuntimeException expected) {
            // A failed start must also leave no cache file behind.
            assertFalse(CACHE.exists());
        }
        // It must also leave no strategy registered under the app name.
        assertEquals(null, DefaultRouteStrategyFactory.getInstance().getZoneRouteStrategy("noRuleApp"));
    }
}
