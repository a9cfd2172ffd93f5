/*
 * Stand-in for the RPC framework's response callback (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.core.invoke;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * Callback of an asynchronous call.
 */
public interface SofaResponseCallback<T> {

    void onAppResponse(Object appResponse, String methodName, SofaRequest request);

    void onAppException(Throwable throwable, String methodName, SofaRequest request);

    void onSofaException(SofaRpcException sofaException, String methodName, SofaRequest request);
}
