package com.alipay.mobilegw.rpcclient;

import java.util.concurrent.atomic.AtomicInteger;

public class AutoLoginIntercepotr implements RpcInterceptor {
    protected String logonId;
    protected String password;
	protected AtomicInteger count;
    protected static int maxAutoLoginCount = 3;
    protected RpcClient rpcClient;

    public AutoLoginIntercepotr(String logonId, String password) {
        this.logonId = logonId;
        this.password = password;
        count = new AtomicInteger(0);
        rpcClient = RpcClient.instance();
    }

    public AutoLoginIntercepotr(String logonId, String password, RpcClient rpcClient) {
        this.logonId = logonId;
        this.password = password;
        count = new AtomicInteger(0);
        this.rpcClient = rpcClient;
    }

    @Override
    public RpcResponse beforeExecute(RpcRequest rpcRequest) {

        return null;
    }

    /**
     * On status 2000 this logs in again with the stored credentials and re-executes the request.
     * Any other status, or a failed login, returns the original response.
     */
    @Override
    public RpcResponse afterExecute(RpcRequest rpcRequest, RpcResponse rpcResponse) {
        int resultStatus = rpcResponse.getRpcResult().getResultStatus();
        if (resultStatus == 2000) {
            // The counter only grows, so the limit covers the interceptor's whole life, not one
            // request. Once it is reached, every later 2000 throws.
            if (maxAutoLoginCount <= count.get()) {
                throw new RuntimeException("auto login too many times!");
            }
            // The attempt is counted before logging in, so a failed login still uses one up.
            count.incrementAndGet();
            boolean loginSuccess = BaseServiceUtil.login(logonId, password, rpcClient);
            if (loginSuccess) {
                return rpcClient.execute(rpcRequest);
            }
        }

        return rpcResponse;
    }

}
