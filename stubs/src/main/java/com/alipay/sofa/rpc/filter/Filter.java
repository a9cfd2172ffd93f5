/*
 * Stand-in for the RPC framework's filter base class (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extensible;

/**
 * One link of a filter chain: does its work and calls the next invoker.
 */
@Extensible(singleton = false)
public abstract class Filter {

    /** Whether the host puts this filter into the chain of the given invoker. */
    public boolean needToLoad(FilterInvoker invoker) {
        return true;
    }

    public abstract SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException;
}
