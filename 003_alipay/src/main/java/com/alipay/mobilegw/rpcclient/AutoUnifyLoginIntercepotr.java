package com.alipay.mobilegw.rpcclient;

public class AutoUnifyLoginIntercepotr extends AutoLoginIntercepotr {

    public AutoUnifyLoginIntercepotr(String logonId, String password) {
        super(logonId, password);
    }

    public AutoUnifyLoginIntercepotr(String logonId, String password, RpcClient rpcClient) {
        super(logonId, password, rpcClient);
    }

    @Override
    public RpcResponse beforeExecute(RpcRequest rpcRequest) {
        return null;
    }

    /**
     * Same retry rule, shared counter and limit as the parent, but the login goes through
     * unifyLogin.
     */
    @Override
    public RpcResponse afterExecute(RpcRequest rpcRequest, RpcResponse rpcResponse) {
        int resultStatus = rpcResponse.getRpcResult().getResultStatus();
        if (resultStatus == 2000) {
            if (maxAutoLoginCount <= count.get()) {
                throw new RuntimeException("auto login too many times!");
            }
            count.incrementAndGet();
            boolean loginSuccess = BaseServiceUtil.unifyLogin(logonId, password, rpcClient);
            if (loginSuccess) {
                return rpcClient.execute(rpcRequest);
            }
        }

        return rpcResponse;
    }
}
