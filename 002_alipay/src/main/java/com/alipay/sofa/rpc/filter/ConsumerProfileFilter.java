/*
 * Wraps each consumer call in a profiler section whose message is built from the target service
 * name, the method name and the argument count. The filter loads only when the tracer module is
 * enabled.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.common.profile.diagnostic.Profiler;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.module.SofaTracerModule;

/**
 * Profile Filter
 *
 */
@Extension(value = "consumerProfiler", order = -9000)
@AutoActive(consumerSide = true)
public class ConsumerProfileFilter extends Filter {

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        return SofaTracerModule.isEnable();
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        boolean isBizStartProfile = false;
        try {
            // If building this message throws, isBizStartProfile is still false, so the finally
            // block calls reset.
            String enterMsg = LogCodes.getLiteLog("020010001",
                request.getTargetServiceUniqueName(), // 服务名
                request.getMethodName(), // 方法名
                request.getMethodArgs().length // 参数数量
            );

            // When a profiler entry already exists, this call is recorded as a nested entry.
            // Otherwise it starts a new profile of its own.
            isBizStartProfile = null != Profiler.getEntry();
            if (isBizStartProfile) {
                Profiler.enter(enterMsg);
            } else {
                Profiler.start(enterMsg);
            }

            return invoker.invoke(request);
        } finally {
            // The finally block undoes whichever step was taken, even when invoke throws. release
            // closes the nested entry, and reset clears the profile that this filter started.
            if (isBizStartProfile) {
                Profiler.release();
            } else {
                Profiler.reset();
            }
        }
    }
}
