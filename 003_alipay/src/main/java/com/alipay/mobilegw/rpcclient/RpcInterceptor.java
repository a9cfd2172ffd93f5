/*
 * Hooks around RpcClient.execute; a non-null beforeExecute result skips the call.
 */
package com.alipay.mobilegw.rpcclient;

public interface RpcInterceptor {
    RpcResponse beforeExecute(RpcRequest rpcRequest);

    RpcResponse afterExecute(RpcRequest rpcRequest, RpcResponse rpcResponse);

}
