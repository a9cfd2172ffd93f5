/*
 * Stand-in for the registry client's server-node type.
 */
package com.alipay.sofa.registry.client.remoting;

import java.util.Properties;

/**
 * Stand-in: one server address with its properties; implementations compare by value.
 */
public interface ServerNode {

    String getHost();

    int getPort();

    Properties getProperties();
}
