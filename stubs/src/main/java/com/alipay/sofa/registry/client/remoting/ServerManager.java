/*
 * Stand-in for the registry client's server-manager type, which 004_remoting implements.
 */
package com.alipay.sofa.registry.client.remoting;

import java.util.List;

/**
 * Stand-in: gives the registry client the registry servers to talk to.
 */
public interface ServerManager {

    /** All servers known now. */
    List<ServerNode> getServerList();

    /** One server picked at random, or null when none is known. */
    ServerNode random();
}
