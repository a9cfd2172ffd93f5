/*
 * encode returns {headers, body or query} for sendRpc; decode fills the response in place.
 */
package com.alipay.mobilegw.rpcclient;

public interface RpcProtocolCodec {
    Object[] encode(RpcRequest rpcRequest, RpcConfig rpcConfig) throws Exception;
    void decode(RpcRequest rpcRequest, RpcResponse rpcResponse, RpcConfig rpcConfig) throws Exception;
}
