/*
 * Stand-in for the RPC framework's client transport (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.transport;

import com.alipay.sofa.rpc.ext.Extensible;

/**
 * A client-side connection to one provider.
 */
@Extensible(singleton = false)
public abstract class ClientTransport {

    protected ClientTransportConfig transportConfig;

    protected ClientTransport(ClientTransportConfig transportConfig) {
        this.transportConfig = transportConfig;
    }
}
