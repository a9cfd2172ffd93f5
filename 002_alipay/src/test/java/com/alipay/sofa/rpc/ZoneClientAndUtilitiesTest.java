/*
 * Tests zone lookups through EnterpriseZoneClientHolder against the in-memory rule that
 * ZoneTestSupport loads. It also tests several small helpers: URL stripping and local-mode
 * detection in RouteUtil, environment mode in RpcEnvUtils, property precedence in
 * MeshRegistryConstants, and Consul naming in EnterpriseConsulUtils. The static block sets
 * com.alipay.env before any test touches RpcEnvUtils. Tests that set system properties clear them
 * in finally blocks.
 */
package com.alipay.sofa.rpc;

import com.alipay.sofa.rpc.common.RouteUtil;
import com.alipay.sofa.rpc.common.RpcEnvUtils;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.registry.consul.EnterpriseConsulUtils;
import com.alipay.sofa.rpc.registry.mesh.MeshRegistryConstants;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * EnterpriseZoneClientHolder's lookups through 001's zone client, and the small utilities.
 */
public class ZoneClientAndUtilitiesTest {

    static {
        // read once, when RpcEnvUtils loads
        System.setProperty("com.alipay.env", "shared");
    }

    @Test
    public void zoneClientHolderLooksUpZonesAndIdcsOnlyInZoneMode() {
        // Zone mode has to be on before the lookups. queryZoneInfo with only the app name uses the
        // self zone RZ00A, which the rule places in idc1.
        ZoneTestSupport.zoneMode(true);
        assertTrue(EnterpriseZoneClientHolder.isZoneMode());
        assertEquals("RZ00A", EnterpriseZoneClientHolder.getSelfZone());
        assertEquals("idc1", EnterpriseZoneClientHolder.queryZoneInfo(ZoneTestSupport.APP).getIdcName());
        // RZ01A sits in idc2 under the SH region in the support rule.
        assertEquals("idc2", EnterpriseZoneClientHolder.queryZoneInfo(ZoneTestSupport.APP, "RZ01A").getIdcName());
        assertEquals("SH", EnterpriseZoneClientHolder.queryIdcInfo(ZoneTestSupport.APP, "RZ01A").cityIdcInfoGet().getName());
        assertEquals("GZ", EnterpriseZoneClientHolder.getZoneType(ZoneTestSupport.APP, "GZ00A"));
        // The uid -5 lies outside both RZ ranges, 0~49 and 50~99, so it routes to the GZ group's
        // zone, GZ00A.
        assertEquals("GZ00A", EnterpriseZoneClientHolder.getZoneInfByUid("-5", ZoneTestSupport.APP).getZoneName());

        // A blank app name is rejected with its own code even while zone mode is on.
        expectError(" ", AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY);
        ZoneTestSupport.zoneMode(false);
        // Once zone mode is off, even the valid APP name fails, with the zone-mode code.
        expectError(ZoneTestSupport.APP, AlipayLogCodes.ERROR_LDC_ZMODE_FALSE);
    }

    /**
     * Passes only if queryZoneInfo throws a RuntimeException whose message exactly matches the
     * logged text for the given code.
     */
    private static void expectError(String appName, String code) {
        try {
            EnterpriseZoneClientHolder.queryZoneInfo(appName);
            fail();
        } catch (RuntimeException e) {
            assertEquals(AlipayLogCodes.getLog(code), e.getMessage());
        }
    }

    @Test
    public void routeUtilStripsUrlsAndReadsTheLocalModeOncePerApp() {
        // getPureUrl drops the protocol prefix and the query string and keeps host:port. A URL
        // without a prefix passes through unchanged, and an empty one gives null.
        assertEquals("10.0.0.1:12200", RouteUtil.getPureUrl("bolt://10.0.0.1:12200?zone=RZ00A"));
        assertEquals("10.0.0.1:12200", RouteUtil.getPureUrl("10.0.0.1:12200"));
        assertNull(RouteUtil.getPureUrl(""));
        assertFalse(RouteUtil.isLocalRunMode(""));
        // The spaces around the value and its upper case do not stop it from counting as true.
        System.setProperty("sofa_runtime_local_mode", " TRUE ");
        try {
            assertTrue(RouteUtil.isLocalRunMode("localApp"));
        } finally {
            System.clearProperty("sofa_runtime_local_mode");
        }
        // The result stays true after the property is cleared, so the answer for localApp is kept
        // from its first read. remoteApp, first asked with no property set, gets false.
        assertTrue(RouteUtil.isLocalRunMode("localApp"));
        assertFalse(RouteUtil.isLocalRunMode("remoteApp"));
    }

    @Test
    public void envAndMeshSettingsFollowTheirPrecedence() {
        // True because the static block set com.alipay.env to shared before RpcEnvUtils loaded.
        assertTrue(RpcEnvUtils.isTelnoNorMode());
        assertFalse(RpcEnvUtils.isNormalMode());
        assertFalse(RpcEnvUtils.isTelnoNorMode("shared", ""));

        System.setProperty("mesh.test.alias", "alias");
        System.setProperty("mesh.test.old", "old");
        try {
            // With the main key unset, the alias key wins over the old key.
            assertEquals("alias", MeshRegistryConstants.getStringValue("mesh.test.key", "mesh.test.alias", "mesh.test.old", "d"));
            // With the alias also unset, the old key's value is used.
            assertEquals("old", MeshRegistryConstants.getStringValue("mesh.test.key", "mesh.test.none", "mesh.test.old", "d"));
            System.setProperty("mesh.test.key", "key");
            // Once the main key is set, it takes precedence over the alias.
            assertEquals("key", MeshRegistryConstants.getStringValue("mesh.test.key", "mesh.test.alias", "d"));
            // When none of the keys is set, the default comes back.
            assertEquals("d", MeshRegistryConstants.getStringValue("mesh.test.none", "d"));
        } finally {
            System.clearProperty("mesh.test.alias");
            System.clearProperty("mesh.test.old");
            System.clearProperty("mesh.test.key");
        }
    }

    @Test
    public void consulNamesComeFromParametersElseTheRegistryNames() {
        ProviderConfig<Object> config = new ProviderConfig<Object>().setInterfaceId("com.example.Account");
        // Without Consul parameters, the unique name is interface@protocol.
        assertEquals("com.example.Account@bolt", EnterpriseConsulUtils.getUniqueName(config, "bolt"));
        assertTrue(EnterpriseConsulUtils.getServiceIds(config).isEmpty());
        config.setServer(Arrays.asList(new ServerConfig().setHost("10.0.0.1").setPort(12200)));
        assertEquals(Collections.singletonList("com.example.Account@bolt-10.0.0.1-12200"),
            EnterpriseConsulUtils.getServiceIds(config));

        // The CONSUL_NULL_TAG placeholder makes the unique name null, and an explicit
        // consulServiceId replaces the ids derived from the servers.
        config.setParameter("consulServiceTagName", "${CONSUL_NULL_TAG}").setParameter("consulServiceId", "id1");
        assertNull(EnterpriseConsulUtils.getUniqueName(config, "bolt"));
        assertEquals(Collections.singletonList("id1"), EnterpriseConsulUtils.getServiceIds(config));
        config.setParameter("consulServiceTagName", "tag");
        // Any other tag name becomes the unique name unchanged.
        assertEquals("tag", EnterpriseConsulUtils.getUniqueName(config, "bolt"));
    }
}
