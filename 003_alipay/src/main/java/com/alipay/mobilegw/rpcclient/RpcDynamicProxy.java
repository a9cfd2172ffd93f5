/*
 * Turns each call on an RPC service interface into an RpcRequest built from the method's
 * annotations and arguments. It runs the request through the RpcClient and either returns the
 * decoded result or throws RpcException. toString, hashCode and equals are answered locally
 * without a request.
 */
package com.alipay.mobilegw.rpcclient;

import com.alibaba.common.lang.StringUtil;
import com.alipay.mobilegw.adapterservice.annotation.DataType;
import com.alipay.mobilegw.adapterservice.annotation.OperationType;
import com.alipay.mobilegw.adapterservice.annotation.SignCheck;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * 实现拦截器的动态代理
 *
 */
public class RpcDynamicProxy implements InvocationHandler {

    private RpcClient rpcClient;

    public RpcDynamicProxy(RpcClient rpcClient) {
        this.rpcClient = rpcClient;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Matched by name only. toString uses the first interface the proxy implements, and
        // hashCode and equals use identity.
        if (StringUtil.equals(method.getName(), "toString")) {
            return proxy.getClass().getInterfaces()[0].getSimpleName() + "$RpcDynamicProxy";
        }
        if (StringUtil.equals(method.getName(), "hashCode")) {
            return System.identityHashCode(proxy);
        }
        if (StringUtil.equals(method.getName(), "equals")) {
            return proxy == args[0];
        }

        // Methods without OperationType are not remote calls and return null.
        OperationType operationTypeAnnotation = method.getAnnotation(OperationType.class);
        if (operationTypeAnnotation == null)
            return null;

        RpcRequest rpcRequest = new RpcRequest();
        rpcRequest.setOperationType(operationTypeAnnotation.value());
        rpcRequest.setArgs(args);
        rpcRequest.setReturnType(method.getGenericReturnType());
        // Signing defaults to on when SignCheck is absent, and the version defaults to 1 when
        // RpcVersion is absent.
        rpcRequest.setSignCheck(method.getAnnotation(SignCheck.class) == null || method.getAnnotation(SignCheck.class).value());
        rpcRequest.setRpcVersion(method.getAnnotation(RpcVersion.class) != null ? method.getAnnotation(RpcVersion.class).value() : 1);

        if (rpcClient.getClass().getCanonicalName().toLowerCase().contains("mmtp")) //mmtp客户端全用RPCV2
            rpcRequest.setRpcVersion(2);

        DataType dataType = method.getAnnotation(DataType.class);
        if ( dataType != null )
            rpcRequest.setDataType(dataType.value());
        RpcResponse rpcResponse = rpcClient.execute(rpcRequest);
        // A null response means execute swallowed a failure that was not an RpcException. Status
        // 1000 is the only success; any other status is thrown with the server's result.
        if (rpcResponse == null) {
            throw new RpcException(5000, "RpcClient异常", "RpcClient异常");
        }
        if (rpcResponse != null && rpcResponse.getRpcResult().getResultStatus() != 1000) {
            throw new RpcException(rpcResponse.getRpcResult());
        }
        return rpcResponse.getResultObject();
    }
}
