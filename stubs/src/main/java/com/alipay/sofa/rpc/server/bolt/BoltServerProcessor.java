/*
 * Stand-in for the RPC framework's bolt request processor (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.server.bolt;

import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * Handles the RPC requests that reach a bolt server.
 */
public class BoltServerProcessor implements UserProcessor<SofaRequest> {

    public BoltServerProcessor(BoltServer boltServer) {
    }
}
