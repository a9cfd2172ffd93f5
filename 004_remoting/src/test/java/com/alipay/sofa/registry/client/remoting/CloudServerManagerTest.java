/*
 * Tests how CloudServerManager picks registry servers from the VIP client singleton. give hands
 * the singleton a server set under an instance id and product DSR_CLOUD, and each manager is built
 * from a config with the same instance id. The expected lists show matching by data center first,
 * then by the region tag, then falling back to all servers, and a later set replacing the earlier
 * one.
 */
package com.alipay.sofa.registry.client.remoting;

import static com.alipay.sofa.registry.client.remoting.AlipayServerManagerTest.addresses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.RealServer;
import com.telnonor.antvip.common.enums.AntVipServerTag;

public class CloudServerManagerTest {

    private static final List<RealServer> SERVERS = Arrays.asList(server("10.0.0.1", "dc1", "east"),
        server("10.0.0.2", "dc1", "east"), server("10.0.0.3", "dc2", "west"));

    @Test
    public void keepsTheServersOfItsDataCenter() {
        give("keep", SERVERS);
        // The config's "DC1" matches servers given as "dc1", so the data center comparison ignores
        // case; region west is not consulted, since dc1 has servers.
        CloudServerManager manager = new CloudServerManager(config("keep", "DC1", "west"));

        assertEquals(Arrays.asList("10.0.0.1:9603", "10.0.0.2:9603"), addresses(manager.getServerList()));
        assertTrue(manager.getServerList().contains(manager.random()));
    }

    @Test
    public void withNoneInItsDataCenterFallsBackToTheRegionThenToAll() {
        give("fallback", SERVERS);

        assertEquals(Collections.singletonList("10.0.0.3:9603"),
            addresses(new CloudServerManager(config("fallback", "dc3", "west")).getServerList()));
        assertEquals(Arrays.asList("10.0.0.1:9603", "10.0.0.2:9603", "10.0.0.3:9603"),
            addresses(new CloudServerManager(config("fallback", "dc3", null)).getServerList()));
    }

    @Test
    public void aChangeReplacesTheSet() {
        give("change", SERVERS);
        CloudServerManager manager = new CloudServerManager(config("change", "dc1", null));
        manager.getServerList();

        give("change", Arrays.asList(server("10.0.0.4", "dc1", "east"), server("10.0.0.5", "dc2", "west")));

        assertEquals(Collections.singletonList("10.0.0.4:9603"), addresses(manager.getServerList()));
    }

    private static void give(String instanceId, List<RealServer> servers) {
        AntVipInstanceInfo info = new AntVipInstanceInfo();
        info.setInstanceId(instanceId);
        info.setProduct("DSR_CLOUD");
        AntVipCommonClient.getInstance().setRealServers(info, servers);
    }

    private static RegistryClientConfig config(String instanceId, String dataCenter, String region) {
        RegistryClientConfig config = new RegistryClientConfig();
        config.setInstanceId(instanceId);
        config.setDataCenter(dataCenter);
        config.setRegion(region);
        return config;
    }

    private static RealServer server(String ip, String dataCenter, String region) {
        // Every server listens on 9603, which the expected host:port strings carry; the region
        // goes in as the REGION tag.
        return new RealServer(ip, 9603, dataCenter,
            Collections.singletonMap(AntVipServerTag.REGION.getTagKey(), region));
    }
}
