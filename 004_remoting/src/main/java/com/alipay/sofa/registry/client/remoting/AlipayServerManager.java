/*
 * Keeps the set of registry server nodes current by asking endpoint nodes over HTTP for the server
 * list. The endpoints come either from the configured registry endpoint as a single host and port,
 * or from a classpath resource with one endpoint per line. The first `getServerList` call starts a
 * daemon thread that re-syncs at a fixed interval. It also syncs in the caller's thread whenever
 * the set is still empty. Each sync tries endpoints in descending priority and stops at the first
 * that answers. A failing endpoint has its priority, a string property on the endpoint node,
 * lowered by one, so later syncs try it after the others.
 */
package com.alipay.sofa.registry.client.remoting;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.log.LoggerFactory;
import com.alipay.sofa.registry.client.provider.AlipayRegistryClient;
import com.alipay.sofa.registry.client.provider.DefaultServerNode;
import com.alipay.sofa.registry.client.util.HttpClientUtils;
import com.alipay.sofa.registry.client.util.NumberUtils;
import com.alipay.sofa.registry.client.util.ServerNodeParser;
import com.alipay.sofa.registry.client.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * alipay服务地址管理
 *
 */
public class AlipayServerManager implements ServerManager {
    private static final Logger logger = LoggerFactory.getLogger(AlipayRegistryClient.class);

    private static final String DEFAULT_REGISTRY_ENDPOINT_CONF = "registry_endpoint.conf";

    /**
     * Floor in milliseconds for the pause between background syncs, so a configured 3000 still
     * yields a 10000 ms sleep.
     */
    private static final int MIN_RETRY_INTERVAL = 10 * 1000;

    /**
     * 路由节点优先级属性
     */
    private static final String PRIORITY = "priority";

    /**
     * Always replaced with a new set rather than changed in place, so readers copying it never see
     * a half-built set.
     */
    private volatile Set<ServerNode> serverNodes;

    /**
     * 服务路由地址
     */
    private List<ServerNode>         endpointNodes;

    /**
     * Started at most once, lazily, by the first `getServerList` call.
     */
    private SyncServerListThread     syncServerListTask;

    /**
     * Guards the one-time thread start, since calling `Thread.start` a second time throws
     * `IllegalThreadStateException`.
     */
    private AtomicBoolean            inited = new AtomicBoolean(false);

    private RegistryClientConfig     config;

    public AlipayServerManager(RegistryClientConfig config) {
        this.config = config;
        this.serverNodes = new HashSet<ServerNode>();
        this.syncServerListTask = new SyncServerListThread(config);
        if (null != config) {

            // A blank endpoint in the config falls back to the classpath endpoint file.
            if (StringUtils.isBlank(config.getRegistryEndpoint())) {
                this.endpointNodes = parseNodes();
            } else {
                this.endpointNodes = new ArrayList<ServerNode>();
                // The node gets its own empty `Properties` so that `setPriority` has somewhere to
                // record a demotion.
                this.endpointNodes.add(new DefaultServerNode(config.getRegistryEndpoint() + ":"
                                                             + config.getRegistryEndpointPort(), config
                    .getRegistryEndpoint(), config.getRegistryEndpointPort(), new Properties()));
            }
        }

    }

    @Override
    public List<ServerNode> getServerList() {
        if (inited.compareAndSet(false, true)) {
            syncServerListTask.start();
        }

        // The background thread sleeps before its first sync, so a caller who finds no nodes
        // fetches them at once in its own thread.
        if (serverNodes.isEmpty()) {
            syncServerList();
        }

        // Returns a copy so callers cannot change the shared set.
        return new ArrayList<ServerNode>(serverNodes);
    }

    @Override
    public ServerNode random() {
        List<ServerNode> nodes = getServerList();
        if (null != nodes && nodes.size() != 0) {
            Random random = new Random();
            return nodes.get(random.nextInt(nodes.size()));
        }
        // Reached when even the synchronous sync produced no nodes.
        return null;
    }

    /**
     * Synchronized so the background thread and callers never run a sync, which also reorders
     * `endpointNodes`, at the same time.
     */
    private synchronized void syncServerList() {
        // Building the iterator sorts `endpointNodes` in place by the current priorities, highest
        // first.
        Iterator<ServerNode> iterator = new PriorityIterator(this.endpointNodes);
        while (iterator.hasNext()) {
            ServerNode endpointNode = iterator.next();
            String url = String.format("http://%s:%d/api/servers/query", endpointNode.getHost(),
                endpointNode.getPort());
            Map<String, String> params = new HashMap<String, String>();
            params.put("env", config.getEnv());
            params.put("zone", config.getZone());
            params.put("dataCenter", config.getDataCenter());
            params.put("appName", config.getAppName());
            params.put("instanceId", config.getInstanceId());
            Set<ServerNode> tempNodes = new HashSet<ServerNode>();
            try {
                String result = HttpClientUtils.get(url, params, config);
                // A null response still counts as success, so the loop breaks and the known nodes
                // stay as they were.
                if (null != result) {
                    // The response is a semicolon-separated list, and each entry is parsed on its
                    // own; for `"a:1;bad;b:2"` the bad entry is logged and two nodes remain.
                    String[] servers = result.split(";");
                    for (String server : servers) {
                        try {
                            ServerNode serverNode = ServerNodeParser.parse(server);
                            tempNodes.add(serverNode);
                        } catch (Exception e) {
                            logger.error("[serverManager] parse server node error, {}", server, e);
                        }
                    }
                    // Swaps in the new set and logs only when its content differs from the current
                    // one.
                    if (!tempNodes.equals(serverNodes)) {
                        serverNodes = tempNodes;
                        logger.info("[serverManager] update nodes success, {}", tempNodes);
                    }
                }
                // The first endpoint whose request did not throw ends the sync, and the remaining
                // endpoints are not asked.
                break;
            } catch (Exception e) {
                // With endpoints A and B both at priority 0, a failure on A sets it to -1 and B is
                // tried next. The next sync then sorts B ahead of A.
                setPriority(endpointNode, getPriority(endpointNode) - 1);
                logger
                    .error(
                        "[serverManager] get server list error, please confirm registry endpoint config, endpoint: {}",
                        endpointNode, e);
            }
        }
    }

    /**
     * Stores the priority as a string, the form `getPriority` reads back. It does nothing when the
     * node or its properties are null.
     */
    private void setPriority(ServerNode endpointNode, int priority) {
        if (null != endpointNode) {
            Properties properties = endpointNode.getProperties();
            if (null != properties) {
                properties.setProperty(PRIORITY, String.valueOf(priority));
            }
        }
    }

    /**
     * 定时同步服务列表任务
     *
     */
    class SyncServerListThread extends Thread {

        private RegistryClientConfig config;

        /**
         * A daemon thread, so it does not keep the JVM alive after the application's own threads
         * end.
         */
        public SyncServerListThread(RegistryClientConfig config) {
            this.setName("SyncServerListThread");
            this.setDaemon(true);
            this.config = config;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // The interval is read again on every round, so a changed config value takes
                    // effect on the next sleep.
                    int retryInterval = Math.max(MIN_RETRY_INTERVAL,
                        config.getSyncConfigRetryInterval());
                    Thread.sleep(retryInterval);
                    syncServerList();
                } catch (Throwable e) {
                    logger.error("[serverManager] sync server list task error", e);
                }
            }
        }
    }

    /**
     * 路由节点排序
     *
     */
    class PriorityIterator implements Iterator<ServerNode> {

        private Iterator<ServerNode> serverNodeIterator;

        public PriorityIterator(List<ServerNode> serverNodes) {
            // Sorts the given list itself, not a copy. Because `Collections.sort` is stable,
            // endpoints with equal priority keep their file order.
            Collections.sort(serverNodes, new Comparator<ServerNode>() {

                @Override
                public int compare(ServerNode n1, ServerNode n2) {
                    int p1 = getPriority(n1);
                    int p2 = getPriority(n2);
                    // Reversed operands give descending order, so a priority of 0 sorts before -1.
                    return p2 - p1;
                }

            });
            this.serverNodeIterator = serverNodes.iterator();
        }

        @Override
        public boolean hasNext() {
            return serverNodeIterator.hasNext();
        }

        @Override
        public ServerNode next() {
            return serverNodeIterator.next();
        }

        @Override
        public void remove() {
            // Removing through this iterator removes from the underlying endpoint list.
            serverNodeIterator.remove();
        }
    }

    /**
     * Returns 0 when the node, its properties or the priority property is missing, or the value is
     * not numeric, so endpoints start equal.
     */
    private int getPriority(ServerNode serverNode) {
        int priority = 0;
        if (null != serverNode) {
            Properties properties = serverNode.getProperties();
            if (null != properties) {
                String value = properties.getProperty(PRIORITY);
                if (StringUtils.isNotEmpty(value) && NumberUtils.isNumber(value)) {
                    priority = NumberUtils.stringToInt(value);
                }
            }
        }
        return priority;
    }

    /**
     * Reads the endpoint resource line by line. It trims each line, skips lines starting with `#`
     * and parses the rest. A bad line is logged and skipped. A missing resource throws inside the
     * try, is logged, and yields an empty list.
     */
    private List<ServerNode> parseNodes() {
        BufferedReader in = null;
        List<ServerNode> registryEndpoints = new ArrayList<ServerNode>();
        try {
            InputStream stream = AlipayRegistryClient.class.getClassLoader().getResourceAsStream(
                DEFAULT_REGISTRY_ENDPOINT_CONF);

            if (stream == null) {
                throw new IOException(" open file exception : "
                                      + DEFAULT_REGISTRY_ENDPOINT_CONF);
            }
            in = new BufferedReader(new InputStreamReader(stream));

            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                // # as comment symbol
                if (line.startsWith("#")) {
                    continue;
                }
                try {
                    registryEndpoints.add(ServerNodeParser.parse(line));
                } catch (Exception e) {
                    logger.error("[Internal] Invalid default registry endpoint url: {}", line, e);
                }
            }
        } catch (Exception e) {
            logger.error("[Internal] Exception in loading default registry endpoint list: ", e);

        } finally {
            // Closing in `finally` releases the reader whether reading finished or failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error("[Internal] IO Exception");
                }
            }
        }
        return registryEndpoints;
    }
}
