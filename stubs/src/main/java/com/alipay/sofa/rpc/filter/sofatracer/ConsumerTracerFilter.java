/*
 * Stand-in for the RPC framework's consumer tracer filter (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.filter.sofatracer;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.module.SofaTracerModule;

/**
 * Consumer-side tracer filter: loaded when the tracer is on; hands the call on.
 */
public class ConsumerTracerFilter extends Filter {

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        return SofaTracerModule.isEnable();
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        return invoker.invoke(request);
    }
}
