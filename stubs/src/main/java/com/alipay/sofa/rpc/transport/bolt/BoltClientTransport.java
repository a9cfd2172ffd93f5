/*
 * Stand-in for the RPC framework's bolt client transport (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.transport.bolt;

import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.message.ResponseFuture;
import com.alipay.sofa.rpc.transport.ClientTransport;
import com.alipay.sofa.rpc.transport.ClientTransportConfig;

/**
 * The bolt client transport. The stand-in has no bolt network layer: sending fails with a
 * RemotingException naming the provider.
 */
public class BoltClientTransport extends ClientTransport {

    protected BoltClientTransport(ClientTransportConfig transportConfig) {
        super(transportConfig);
    }

    protected SofaResponse doInvokeSync(SofaRequest request, InvokeContext invokeContext, int timeout)
        throws RemotingException, InterruptedException {
        throw notConnected();
    }

    protected ResponseFuture doInvokeAsync(SofaRequest request, RpcInternalContext rpcContext,
                                           InvokeContext invokeContext, int timeout)
        throws RemotingException, InterruptedException {
        throw notConnected();
    }

    private RemotingException notConnected() {
        return new RemotingException("No bolt connection to " + transportConfig.getProviderInfo()
            + " (the stand-in has no network layer)");
    }
}
