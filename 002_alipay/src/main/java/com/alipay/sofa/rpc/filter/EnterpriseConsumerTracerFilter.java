/*
 * Extends the consumer tracer filter and, before forwarding each call, tags the current tracer
 * span with values from the request, the chosen provider and the RPC context attachments. The
 * zone, IDC, city, uid and elastic tags read the same attachment keys that the special consumer
 * filter writes. A missing attachment yields a null tag value. invoke does not call the base
 * class's invoke: it only tags the span and forwards the request.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.sofatracer.ConsumerTracerFilter;

/**
 * 额外从上下文中获取数据并写入当前 span
 */
@Extension(value = "consumerTracer", order = -9400, override = true)
@AutoActive(consumerSide = true)
public class EnterpriseConsumerTracerFilter extends ConsumerTracerFilter {

    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {

        RpcInternalContext internalContext = RpcInternalContext.getContext();

        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();

        // 使用 SOFATracer
        SofaTracerSpan clientSpan = sofaTraceContext.getCurrentSpan();

        // 额外收集的值

        // invokeType
        clientSpan.setTag("invoke.type", request.getInvokeType());

        RpcInternalContext context = RpcInternalContext.getContext();
        // The router record tag comes from the _router_record attachment.
        clientSpan.setTag("router.record", (String) context.getAttachment("_router_record"));

        ProviderInfo providerInfo = context.getProviderInfo();
        // remote.app and remote.ip are tagged only when a provider has been selected.
        if (providerInfo != null) {
            clientSpan.setTag("remote.app", providerInfo.getStaticAttr("appName"));
            clientSpan.setTag("remote.ip", providerInfo.getHost() + ":" + providerInfo.getPort());
        }

        //remote.zone
        clientSpan.setTag("remote.zone", (String)internalContext.getAttachment("_targetZone"));

        //remote.idc
        clientSpan.setTag("remote.idc", (String)internalContext.getAttachment("_targetIdc"));

        //remote.city
        clientSpan.setTag("remote.city", (String)internalContext.getAttachment("_targetCity"));

        //user.id
        clientSpan.setTag("user.id", (String)internalContext.getAttachment("_uid"));

        //elastic.id
        clientSpan.setTag("elastic.id", (String)internalContext.getAttachment("_eid"));

        //elastic.key
        clientSpan.setTag("elastic.key", (String)internalContext.getAttachment("_Elastic"));

        //elastic.service.name
        clientSpan.setTag("elastic.service.name", (String)internalContext.getAttachment("_beElasticServiceName"));

        //local.zone
        clientSpan.setTag("local.zone", (String)internalContext.getAttachment("_currentZone"));

        // All tags are set before the call, so they reflect the routing state at dispatch rather
        // than after the response.
        return invoker.invoke(request);
    }
}
