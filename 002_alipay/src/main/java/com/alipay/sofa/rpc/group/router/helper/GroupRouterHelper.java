/*
 * Links the locally configured group and labels to provider registration and to tracer baggage. At
 * registration, injectProviderParameter copies the group and every label from GroupHolder into the
 * provider's parameters. On the consumer side, the request's group is read from baggage on the
 * current span, and addTracerBaggage writes to that baggage so the value travels with the next
 * call.
 */
package com.alipay.sofa.rpc.group.router.helper;

import com.alipay.common.tracer.core.context.trace.SofaTraceContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.group.router.holder.GroupHolder;

import java.util.Map;

import static com.alipay.sofa.rpc.group.router.constant.Constants.DEV_GROUP_REGISTER_PROPERTY;
import static com.alipay.sofa.rpc.group.router.constant.Constants.GROUP_TRACER_KEY;

/**
 * Group router helper
 *
 */
public class GroupRouterHelper {

    /**
     * 在服务注册阶段，设置相关扩展属性
     */
    public static void injectProviderParameter(ProviderConfig providerConfig) {

        // A blank group is not registered, so GroupRouter treats this provider as having no group.
        if (StringUtils.isNotBlank(GroupHolder.DEV_GROUP)) {
            providerConfig.setParameter(DEV_GROUP_REGISTER_PROPERTY, GroupHolder.DEV_GROUP);
        }

        if (GroupHolder.LABELS != null && !GroupHolder.LABELS.isEmpty()) {
            for (Map.Entry<String, String> entry : GroupHolder.LABELS.entrySet()) {
                // Label keys keep their prefix, e.g. a variable SOFA_LABEL_X becomes the parameter
                // "SOFA_LABEL_X".
                providerConfig.setParameter(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 获取当前请求所携带的研发组
     */
    public static String getCurrentRequestDevGroup() {
        return getBaggageFromTracer(GROUP_TRACER_KEY);
    }

    /**
     * Returns null both when no span is active and when the baggage item is blank, so callers need
     * only a blank check.
     */
    private static String getBaggageFromTracer(String baggageName) {
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan currentSpan = sofaTraceContext.getCurrentSpan();
        if (currentSpan != null) {
            String baggageItem = currentSpan.getBaggageItem(baggageName);
            if (StringUtils.isNotBlank(baggageItem)) {
                return baggageItem;
            }
        }
        return null;
    }

    /**
     * SOFATracer Baggage 添加，通过 Baggage 能把信息透传出去，传递到下一次
     */
    public static void addTracerBaggage(String key, String value) {
        SofaTraceContext sofaTraceContext = SofaTraceContextHolder.getSofaTraceContext();
        SofaTracerSpan currentSpan = sofaTraceContext.getCurrentSpan();
        // With no active span the value is dropped silently.
        if (currentSpan != null) {
            currentSpan.setBaggageItem(key, value);
        }
    }

}
