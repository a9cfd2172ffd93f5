/*
 * Stand-in for the RPC framework's server factory (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.server;

import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.server.bolt.BoltServer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One server per server config. The stand-in builds bolt servers only; other protocols have none.
 */
public class ServerFactory {

    private static final Map<ServerConfig, Server> SERVERS = new ConcurrentHashMap<ServerConfig, Server>();

    /** The server of the config, built on first use; null for a protocol other than bolt. */
    public static Server getServer(ServerConfig serverConfig) {
        if (!"bolt".equals(serverConfig.getProtocol())) {
            return null;
        }
        Server server = SERVERS.get(serverConfig);
        if (server == null) {
            SERVERS.putIfAbsent(serverConfig, new BoltServer());
            server = SERVERS.get(serverConfig);
        }
        return server;
    }
}
