/*
 * Keeps the set of registry server nodes in step with a VIP discovery client. The first
 * `getServerList` call registers a change listener and fetches the current real servers once.
 * Later pushes through the listener go through the same `setServerNodes` path. There the servers
 * are narrowed to the configured data center, failing that to the region tag, and failing both to
 * the full list. Each server becomes a node addressed by its IP and health-check port.
 */
package com.alipay.sofa.registry.client.remoting;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.util.ServerNodeParser;
import com.telnonor.antvip.client.AntVipCommonClient;
import com.telnonor.antvip.client.AntVipInstanceInfo;
import com.telnonor.antvip.client.AntVipListener;
import com.telnonor.antvip.client.RealServer;
import com.telnonor.antvip.common.enums.AntVipServerTag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cloud方式获取服务地址
 *
 */
public class CloudServerManager implements ServerManager {
    private static final Logger logger = LoggerFactory.getLogger(CloudServerManager.class);

    private RegistryClientConfig config;

    /**
     * Replaced as a whole on each change, so readers copying it see one complete set.
     */
    private volatile Set<ServerNode> serverNodes;

    private AtomicBoolean        inited = new AtomicBoolean(false);

    private ServerListAntVipListener serverListAntVipListener;

    public CloudServerManager(RegistryClientConfig config) {
        this.config = config;
        this.serverNodes = new HashSet<ServerNode>();
        this.serverListAntVipListener = new ServerListAntVipListener();
    }

    @Override
    public List<ServerNode> getServerList() {
        // Only the first caller initializes. If initialization throws, the error is logged and
        // later calls do not repeat it.
        if (inited.compareAndSet(false, true)) {
            initServerList();
        }
        // Returns a copy so callers cannot change the shared set.
        return new ArrayList<ServerNode>(serverNodes);
    }

    @Override
    public ServerNode random() {
        List<ServerNode> nodes = getServerList();
        if (null == nodes || nodes.isEmpty()) {
            // Returned when no nodes are known.
            return null;
        }
        Random random = new Random();
        return nodes.get(random.nextInt(nodes.size()));
    }

    private void initServerList() {
        try {
            AntVipInstanceInfo instanceInfo = new AntVipInstanceInfo();
            instanceInfo.setInstanceId(config.getInstanceId());
            instanceInfo.setProduct("DSR_CLOUD");
            // The data center is set statically before the shared client instance is fetched.
            AntVipCommonClient.setDatacenter(config.getDataCenter());

            AntVipCommonClient client = AntVipCommonClient.getInstance();
            // The listener is registered before the first fetch, so later pushes also reach
            // `setServerNodes`.
            client.addListeners(instanceInfo, serverListAntVipListener);
            List<RealServer> realServers = client.getRealServers(instanceInfo);
            setServerNodes(realServers);
        } catch (Exception e) {
            logger.error("[serverManager] init server list from antvip error", e);
        }
    }

    /**
     * Synchronized because the first fetch and listener callbacks may call it from different
     * threads. Any exception, for example a parse failure, drops the whole update and keeps the
     * current set.
     */
    synchronized private void setServerNodes(List<RealServer> realServers) {
        try {
            List<RealServer> filterServers = filterServersByDataCenter(realServers, config.getDataCenter(), config.getRegion());
            Set<ServerNode> tempNodes = new HashSet<ServerNode>();
            for (RealServer filterServer : filterServers) {
                ServerNode serverNode = ServerNodeParser.parse(filterServer.getIp() + ":"
                                                               + filterServer.getHealthCheckPort());
                tempNodes.add(serverNode);
            }

            // Swaps in and logs only when the node set actually changed.
            if (!tempNodes.equals(serverNodes)) {
                serverNodes = tempNodes;
                logger.info("[serverManager] update nodes success, dataCenter: {}, nodes: {}",
                    config.getDataCenter(), tempNodes);
            }
        } catch (Exception e) {
            logger.error("[serverManager] get servers from antvip error", e);
        }
    }

    class ServerListAntVipListener implements AntVipListener {

        @Override
        public void onChanged(List<RealServer> realServers) {
            setServerNodes(realServers);
        }
    }

    private List<RealServer> filterServersByDataCenter(List<RealServer> realServers,
                                                     String dataCenter, String region) {

        // A null or empty input is returned as is, with no filtering.
        if (realServers == null || realServers.isEmpty()) {
            return realServers;
        }

        List<RealServer> filterRealServers = new ArrayList<RealServer>();
        // The data center comparison ignores case, so for a configured `"DC1"` a server listed in
        // `"dc1"` is kept and one in `"dc2"` is dropped.
        if (StringUtils.isNotBlank(dataCenter)) {
            for (RealServer realServer : realServers) {
                if (dataCenter.equalsIgnoreCase(realServer.getDataCenter())) {
                    filterRealServers.add(realServer);
                }
            }
        }

        if (!filterRealServers.isEmpty()) {
            return filterRealServers;
        }
        // Reached only when no server matched the data center, comparing the region against each
        // server's region tag.
        if (StringUtils.isNotBlank(region)) {
            for (RealServer realServer : realServers) {
                if (region.equalsIgnoreCase(realServer.getTag(AntVipServerTag.REGION.getTagKey()))) {
                    filterRealServers.add(realServer);
                }
            }
        }

        if (!filterRealServers.isEmpty()) {
            return filterRealServers;
        }

        // When neither filter matches anything, the unfiltered list is used, so filtering alone
        // never empties a non-empty server list.
        return realServers;
    }
}
