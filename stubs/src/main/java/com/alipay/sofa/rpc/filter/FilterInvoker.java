/*
 * Stand-in for the RPC framework's filter-chain invoker (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.config.AbstractInterfaceConfig;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;

/**
 * A link of the chain: runs its filter with the next invoker, or hands the request to the next
 * invoker when it holds no filter. The last link is a subclass that does the real call.
 */
public class FilterInvoker {

    protected final Filter                  nextFilter;

    protected final FilterInvoker           invoker;

    protected final AbstractInterfaceConfig config;

    public FilterInvoker(Filter nextFilter, FilterInvoker invoker, AbstractInterfaceConfig config) {
        this.nextFilter = nextFilter;
        this.invoker = invoker;
        this.config = config;
    }

    public SofaResponse invoke(SofaRequest request) throws SofaRpcException {
        if (nextFilter == null) {
            return invoker.invoke(request);
        }
        return nextFilter.invoke(invoker, request);
    }

    public AbstractInterfaceConfig getConfig() {
        return config;
    }
}
