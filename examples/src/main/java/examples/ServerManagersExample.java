package examples;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.remoting.AlipayServerManager;
import com.alipay.sofa.registry.client.remoting.CloudServerManager;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.RealServer;
import com.telnonor.antvip.common.enums.AntVipServerTag;

import stubs.servers.RegistryMetaServer;

/**
 * 004_remoting: the registry servers found through the meta server and through the VIP service.
 */
public class ServerManagersExample {

    public static void main(String[] args) throws Exception {
        // The meta server (a stand-in on 127.0.0.1) knows the registry nodes of each zone and data centre.
        RegistryMetaServer metaServer = new RegistryMetaServer(0);
        metaServer.setNodes("GZ00A", "dc1", Arrays.asList("10.1.0.1:9600", "10.1.0.2:9600", "10.1.0.3:9600"));
        // A second zone in the same data centre; AlipayServerManagerTest expects such nodes to be
        // left out of a GZ00A manager's list.
        metaServer.setNodes("GZ00B", "dc1", Collections.singletonList("10.2.0.1:9600"));

        RegistryClientConfig config = new RegistryClientConfig();
        config.setRegistryEndpoint("127.0.0.1");
        config.setRegistryEndpointPort(metaServer.getPort());
        config.setEnv("dev");
        config.setZone("GZ00A");
        config.setDataCenter("dc1");
        config.setRegion("cn-south");
        config.setAppName("demo-app");
        config.setInstanceId("instance-1");

        AlipayServerManager alipayServerManager = new AlipayServerManager(config);
        System.out.println("AlipayServerManager servers: " + alipayServerManager.getServerList());
        System.out.println("AlipayServerManager random:  " + alipayServerManager.random());
        metaServer.stop();

        // Playing the VIP server: registry servers in two data centres of two regions.
        AntVipInstanceInfo info = new AntVipInstanceInfo();
        info.setInstanceId("instance-1");
        // Instance id instance-1 and product DSR_CLOUD match the config below, the way
        // CloudServerManagerTest pairs each set with its manager.
        info.setProduct("DSR_CLOUD");
        AntVipCommonClient.getInstance().setRealServers(info, Arrays.asList(
            server("10.3.0.1", "dc1", "cn-south"), server("10.3.0.2", "dc1", "cn-south"),
            server("10.4.0.1", "dc2", "cn-north")));

        CloudServerManager cloudServerManager = new CloudServerManager(config);
        System.out.println("CloudServerManager servers (dc1): " + cloudServerManager.getServerList());
    }

    private static RealServer server(String ip, String dataCenter, String region) {
        Map<String, String> tags = new HashMap<String, String>();
        tags.put(AntVipServerTag.REGION.getTagKey(), region);
        return new RealServer(ip, 9600, dataCenter, tags);
    }
}
