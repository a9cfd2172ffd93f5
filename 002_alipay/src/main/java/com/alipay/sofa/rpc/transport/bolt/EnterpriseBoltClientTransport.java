/*
 * Replaces the "bolt" client transport (order 1, override) so every sync and async call first gets
 * gateway properties added. GatewayHeaderUtil writes these properties into the SofaRequest from
 * the consumer config. The call is then delegated unchanged to BoltClientTransport.
 */
package com.alipay.sofa.rpc.transport.bolt;

import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.message.ResponseFuture;
import com.alipay.sofa.rpc.transport.ClientTransportConfig;
import com.alipay.sofa.rpc.util.GatewayHeaderUtil;

@Extension(value = "bolt", order = 1, override = true)
public class EnterpriseBoltClientTransport extends
                                          BoltClientTransport {
    /**
     * 构造函数
     *
     * @param transportConfig 客户端传输层配置
     * @throws RemotingException  RemotingException
     * @throws InterruptedException InterruptedException
     */
    protected EnterpriseBoltClientTransport(ClientTransportConfig transportConfig)
        throws RemotingException, InterruptedException {
        super(transportConfig);
    }

    @Override
    protected SofaResponse doInvokeSync(SofaRequest request, InvokeContext invokeContext, int timeout)
        throws RemotingException, InterruptedException {

        // Runs on every call, so each sync invocation gets its own timestamp and signature.
        // GatewayHeaderUtil throws IllegalArgumentException if the consumer config is null.
        GatewayHeaderUtil.gatewayInvokeAdditionProperties(request, transportConfig.getConsumerConfig());

        return super.doInvokeSync(request, invokeContext, timeout);
    }

    @Override
    protected ResponseFuture doInvokeAsync(SofaRequest request, RpcInternalContext rpcContext,
                                           InvokeContext invokeContext, int timeout)
        throws RemotingException, InterruptedException {

        // Same enrichment for async calls, done before the request is handed to the parent.
        GatewayHeaderUtil.gatewayInvokeAdditionProperties(request, transportConfig.getConsumerConfig());

        return super.doInvokeAsync(request, rpcContext, invokeContext, timeout);
    }
}
