/*
 * Times each provider-side call with the Profiler and writes a profile line through the tracer
 * when the call is slow. invoke resets and starts the Profiler, then passes the request down the
 * filter chain. Whether that call returns or throws, the finally block releases the Profiler and
 * compares the duration with the threshold. If the duration is above it, the block logs the
 * service, method, duration, remote host and profile dump, then resets the Profiler again.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.common.profile.diagnostic.Profiler;
import com.alipay.sofa.rpc.common.SofaConfigs;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.module.SofaTracerModule;
import com.alipay.sofa.rpc.tracer.Tracers;

/***
 * Profile filter on service provider side.
 * <p>
 * 服务端 Profile 打点过滤器。
 * <p>
 * 本过滤器主要用于监控服务端的日志，以方便定位服务端的耗时。
 *
 */
@Extension(value = "providerProfiler", order = -9000)
@AutoActive(providerSide = true)
public class ProviderProfileFilter extends Filter {

    /**
     * 打印耗时超过该阈值时候打印 tracer 日志
     */
    private int serverThreshold = SofaConfigs.getIntegerValue("rpc_profile_threshold_tr", 300);

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        // The slow-call line is written through Tracers, so the filter is loaded only when the
        // tracer module is enabled.
        return SofaTracerModule.isEnable();
    }

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {

        // 开启Profile 追踪监控
        String requestMsg = LogCodes.getLiteLog("020010002", request.getMethodName(), request.getMethodArgs().length);
        // Resetting before start keeps entries left by an earlier call out of this call's dump.
        Profiler.reset();
        Profiler.start(requestMsg);
        try {
            // The finally block runs on success and on exception, so slow failing calls are logged
            // too.
            return invoker.invoke(request);
        } finally {
            // 只需在最外层设置监控点的release方法
            Profiler.release();

            // The test is strictly greater: with the default of 300, a duration of exactly 300 is
            // not logged.
            if (Profiler.getDuration() > serverThreshold) {
                ProviderConfig providerConfig = (ProviderConfig) invoker.getConfig();
                // The cast assumes the "protocol" request property, if present, is a String.
                String protocol = (String) request.getRequestProp("protocol");
                Tracers.profile(providerConfig.getAppName(), protocol,
                    LogCodes.getLiteLog("020010003", request.getTargetServiceUniqueName(), request.getMethodName(),
                        Profiler.getDuration(), RpcInternalContext.getContext().getRemoteHostName(), Profiler.dump()));
            }
            // 完成之后进行reset，用作清理操作
            Profiler.reset();
        }

    }

}
