package com.alipay.sofa.registry.client.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;

import stubs.servers.RegistryMetaServer;

public class AlipayServerManagerTest {

    @Test
    public void listsTheNodesOfItsZoneAndSkipsOnesThatDoNotParse() throws Exception {
        RegistryMetaServer meta = new RegistryMetaServer(0);
        try {
            // "no-port" has no port, and the expected list below leaves it out; the z2 node must
            // not appear either, since the config asks for zone z1.
            meta.setNodes("z1", "dc1", Arrays.asList("10.0.0.1:9600", "no-port", "10.0.0.2:9600"));
            meta.setNodes("z2", "dc1", Collections.singletonList("10.0.0.9:9600"));
            RegistryClientConfig config = config("z1");
            // Here the endpoint and its port are set directly on the config, unlike the second
            // test, which gives none.
            config.setRegistryEndpoint("127.0.0.1");
            config.setRegistryEndpointPort(meta.getPort());

            AlipayServerManager manager = new AlipayServerManager(config);

            assertEquals(Arrays.asList("10.0.0.1:9600", "10.0.0.2:9600"), addresses(manager.getServerList()));
            assertTrue(manager.getServerList().contains(manager.random()));
        } finally {
            meta.stop();
        }
    }

    @Test
    public void anEndpointThatFailsLosesPriorityAndTheNextIsTried() throws Exception {
        // Binding port 0 and closing the socket at once gives a free port with nothing listening,
        // which serves as the endpoint that fails.
        int downPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            downPort = socket.getLocalPort();
        }
        RegistryMetaServer second = new RegistryMetaServer(0);
        RegistryMetaServer first = null;
        // The endpoint list comes from registry_endpoint.conf on the class path, first endpoint first.
        File conf = new File(new File(getClass().getProtectionDomain().getCodeSource().getLocation()
            .toURI()), "registry_endpoint.conf");
        Files.write(conf.toPath(), ("# endpoints\n127.0.0.1:" + downPort + "\n127.0.0.1:" + second.getPort() + "\n")
            .getBytes(StandardCharsets.UTF_8));
        try {
            second.setNodes("z1", "dc1", Collections.singletonList("10.0.1.1:9600"));
            // The z1 manager still gets the second server's node, so the unreachable first
            // endpoint was passed over.
            assertEquals(Collections.singletonList("10.0.1.1:9600"),
                addresses(new AlipayServerManager(config("z1")).getServerList()));

            // z2 is empty at first; the failed first endpoint then comes up with other nodes.
            AlipayServerManager manager = new AlipayServerManager(config("z2"));
            assertTrue(manager.getServerList().isEmpty());
            first = new RegistryMetaServer(downPort);
            first.setNodes("z2", "dc1", Collections.singletonList("10.0.2.1:9600"));
            second.setNodes("z2", "dc1", Collections.singletonList("10.0.2.2:9600"));
            assertEquals(Collections.singletonList("10.0.2.2:9600"), addresses(manager.getServerList()));
        } finally {
            // Removes the endpoint file written into the class-path directory; first is null if
            // the test stopped before starting it.
            conf.delete();
            second.stop();
            if (first != null) {
                first.stop();
            }
        }
    }

    private static RegistryClientConfig config(String zone) {
        RegistryClientConfig config = new RegistryClientConfig();
        config.setEnv("dev");
        config.setZone(zone);
        config.setDataCenter("dc1");
        config.setAppName("app");
        config.setInstanceId("instance");
        return config;
    }

    static List<String> addresses(List<ServerNode> nodes) {
        List<String> addresses = new ArrayList<String>();
        for (ServerNode node : nodes) {
            addresses.add(node.getHost() + ":" + node.getPort());
        }
        // Sorted so the assertions don't depend on the order in which the manager lists its nodes.
        Collections.sort(addresses);
        return addresses;
    }
}
