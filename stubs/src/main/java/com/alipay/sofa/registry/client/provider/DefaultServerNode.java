/*
 * Stand-in for the registry client's default server node.
 */
package com.alipay.sofa.registry.client.provider;

import java.util.Properties;

import com.alipay.sofa.registry.client.remoting.ServerNode;

/**
 * Stand-in: a server node that equals another with the same host, port and properties.
 */
public class DefaultServerNode implements ServerNode {

    private final String     url;

    private final String     host;

    private final int        port;

    private final Properties properties;

    public DefaultServerNode(String url, String host, int port, Properties properties) {
        this.url = url;
        this.host = host;
        this.port = port;
        this.properties = properties;
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultServerNode)) {
            return false;
        }
        DefaultServerNode that = (DefaultServerNode) o;
        return port == that.port && host.equals(that.host)
               && String.valueOf(properties).equals(String.valueOf(that.properties));
    }

    @Override
    public int hashCode() {
        return 31 * host.hashCode() + port;
    }

    @Override
    public String toString() {
        return url;
    }
}
