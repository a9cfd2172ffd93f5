/*
 * Applies circuit-breaker rules to each call as an RPC filter on both consumer and provider sides.
 * invoke first checks the app-level switch and the current tracer span. It then builds a resource
 * key and asks the CircuitBreakerCommand singleton for a context, falling back from the exact
 * method to a service wildcard and then to an all-wildcard key. startCommand runs before the
 * downstream call, and an OPEN result whose rule rejects ends the call with an exception.
 * Otherwise the call is timed and endCommand records SUCCESS or ERROR; appName is set in
 * needToLoad and read by invoke.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.filter.AutoActive;
import com.alipay.sofa.rpc.filter.Filter;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerCommandResult;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.drm.AppGovernanceDrmResource;
import com.alipay.sofa.rpc.servcegovern.drm.GovernanceDrmConfig;
import com.alipay.sofa.rpc.servcegovern.enums.TrafficType;
import com.alipay.sofa.rpc.servcegovern.exception.ServiceGovExceptionCode;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;
import com.alipay.sofa.rpc.servcegovern.utils.DataIdUtils;
import com.alipay.sofa.rpc.servcegovern.utils.ServiceGovLogUtils;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

@Extension(value = "circuitbreaker", order = -4000)
@AutoActive(providerSide = true, consumerSide = true)
public class CircuitBreakerFilter extends Filter {

    /**
     * Prefix of every rejection message; a non-blank custom text from the rule action is appended
     * right after its trailing space.
     */
    private static final String DEFAULT_EXCEPTION_MSG = "reject by circuit-breaker rules. ";

    /**
     * Extension key read from the rule item's action to get that custom text.
     */
    private static final String EXCEPTION_MSG_KEY     = "exceptionMsg";

    /**
     * Set on each needToLoad call and read by invoke to pick the app's governance config.
     */
    private String              appName;

    @Override
    public boolean needToLoad(FilterInvoker invoker) {
        appName = invoker.getConfig().getAppName();
        // A blank app name makes needToLoad return false, so invoke never runs without one.
        if (StringUtils.isBlank(appName)) {
            return false;
        }
        // Called for its side effect with the app name; the returned instance is not kept here.
        AppGovernanceDrmResource.getInstance(appName);
        return true;
    }

    /**
     * 熔断限流功能的过滤器
     */
    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        //  熔断限流开关开启
        if (!GovernanceDrmConfig.getInstance(appName).isCircuitBreakerSwitch()) {
            // With the switch off the call passes straight through and nothing is recorded.
            return invoker.invoke(request);
        }

        //  获取当前的活跃SOFATracer
        SofaTracerSpan tracerSpan = SofaTraceContextHolder.getSofaTraceContext().getCurrentSpan();
        // Without a current span there is no trace id, so the call is not governed.
        if (tracerSpan == null) {
            return invoker.invoke(request);
        }

        //  获取tracer中需要的内容
        Map<String, String> tagsWithStr = tracerSpan.getTagsWithStr();
        SofaTracerSpanContext sofaTracerSpanContext = tracerSpan.getSofaTracerSpanContext();
        // Both the span context (for the trace id) and the string tags (for the method name) are
        // required; missing either skips governance.
        if (sofaTracerSpanContext == null || isMapEmpty(tagsWithStr)) {
            return invoker.invoke(request);
        }

        // 如果没有，无需熔断
        String traceId = sofaTracerSpanContext.getTraceId();
        String serviceKey = DataIdUtils.buildDataId(request);
        // An empty trace id or service key also bypasses the breaker.
        if (Strings.isNullOrEmpty(traceId) || Strings.isNullOrEmpty(serviceKey)) {
            return invoker.invoke(request);
        }
        // The method name is read from the span's method tag rather than from the request.
        String methodName = tagsWithStr.get("method");

        // 为本次请求打上本次链路的标签
        TrafficType trafficType;
        // Consumer side maps to OUTBOUND and provider side to INBOUND; its code becomes the third
        // segment of the resource key.
        boolean isConsumer = RpcInternalContext.getContext().isConsumerSide();
        if (isConsumer) {
            trafficType = TrafficType.OUTBOUND;
        } else {
            trafficType = TrafficType.INBOUND;
        }

        // Fixed last segment of every resource key built here.
        String resType = "r";

        // 构造支持能判别只有流量标这一个特征的：这样上面的3类标，就都能以唯一key去匹配
        String resource = buildResource(serviceKey, methodName, trafficType.getCode(), resType);
        // One shared command instance is asked both for the context of a resource key and for the
        // open or closed decision.
        CircuitBreakerCommand circuitBreakerCommand = CircuitBreakerCommand.getInstance();
        CircuitBreakerContext circuitBreakerContext = circuitBreakerCommand
                .getCircuitBreakerContext(resource);

        // Lookup order for service key svc, method sayHi and traffic code c: first svc.sayHi:c:r,
        // then svc.*:c:r, then *.*:c:r; the first non-null context wins, and resource keeps the
        // matching key, which is what startCommand and endCommand then receive.
        if (circuitBreakerContext == null) {
            // 回调：2层3层流量类型
            resource = buildResource(serviceKey, "*",
                trafficType.getCode(), resType);
            circuitBreakerContext = circuitBreakerCommand.getCircuitBreakerContext(resource);
        }
        if (circuitBreakerContext == null) {
            // 回调：3层流量类型
            resource = buildResource("*",
                "*", trafficType.getCode(), resType);
            circuitBreakerContext = circuitBreakerCommand.getCircuitBreakerContext(resource);
        }

        // 找不到对应熔断规则的话，就忽略熔断
        if (circuitBreakerContext == null) {
            // No rule at any of the three levels means the call runs without any breaker
            // bookkeeping.
            return invoker.invoke(request);
        }

        // 在具体进行微观限流之前，先进行 是否熔断 的判断
        CircuitBreakerCommandResult commandResult = circuitBreakerCommand.startCommand(traceId,
            resource, circuitBreakerContext, request, trafficType);

        // 已经熔断：记录日志，规则为拒绝时抛出异常
        if (CircuitBreakerStatusEnum.OPEN == commandResult.getCircuitBreakerStatus()) {

            // The rule is used here only to write its items' toString into the log entry.
            CircuitBreakerRule circuitBreakerRule = circuitBreakerContext.getCircuitBreakerRule();

            List<KVPair> logContext = Lists.newLinkedList();
            logContext.add(new KVPair("traceId", traceId));
            logContext.add(new KVPair("resource", resource));
            logContext.add(new KVPair("config", circuitBreakerRule
                .getCircuitBreakerRuleItems().toString()));
            logContext.add(new KVPair("circuitBreakerStatus",
                CircuitBreakerStatusEnum.OPEN.name()));
            // Logged on every OPEN result, whether or not the call is then rejected.
            ServiceGovLogUtils.logCircuitbreakerEvent(logContext, null);

            MetricCollector metricCollector = commandResult.getMetricCollector();
            // OPEN only throws when the result carries a collector whose action type is REJECT;
            // otherwise the call proceeds and is still measured below.
            if (metricCollector != null && metricCollector.isReject()) {
                String exceptionMsg = DEFAULT_EXCEPTION_MSG;
                // Example: custom text "busy" gives the message "reject by circuit-breaker rules.
                // busy".
                String customExceptionMsg = metricCollector.getRuleItem().getAction()
                    .getExtensionValue(EXCEPTION_MSG_KEY);
                if (StringUtils.isNotBlank(customExceptionMsg)) {
                    exceptionMsg = exceptionMsg + customExceptionMsg;
                }
                // Thrown before the downstream invoke, so a rejected call never reaches
                // endCommand.
                throw new SofaRpcException(ServiceGovExceptionCode.CircuitBreakerCode, exceptionMsg);
            }
        }

        //  没有熔断开启并没有限流excute
        long startTime = System.currentTimeMillis();
        SofaResponse sofaResponse;
        // Each outcome of the downstream call is reported to endCommand with the elapsed
        // milliseconds, either from this block or from a catch block.
        try {
            //  同步执行，拿到返回结果
            sofaResponse = invoker.invoke(request);
            //  计算调用时间
            long endTime = System.currentTimeMillis();
            // Wall-clock milliseconds narrowed to int; start 1000 and end 1250 give 250.
            int currentRTT = (int) (endTime - startTime);

            // A response flagged as error, or carrying a Throwable as its app response, counts as
            // ERROR even though nothing was thrown.
            if (isSofaResponseError(sofaResponse)) {
                // 异常
                circuitBreakerCommand.endCommand(traceId, resource, MetricEnum.ERROR,
                    circuitBreakerContext, currentRTT, request, trafficType);
            } else {
                // 正常返回
                circuitBreakerCommand.endCommand(traceId, resource, MetricEnum.SUCCESS,
                    circuitBreakerContext, currentRTT, request, trafficType);
            }
        } catch (SofaRpcException e) {
            long endTime = System.currentTimeMillis();
            int currentRTT = (int) (endTime - startTime);
            circuitBreakerCommand.endCommand(traceId, resource, MetricEnum.ERROR,
                circuitBreakerContext, currentRTT, request, trafficType);
            // RPC exceptions keep their original type after being counted.
            throw e;
        } catch (Exception e) {
            long endTime = System.currentTimeMillis();
            int currentRTT = (int) (endTime - startTime);
            circuitBreakerCommand.endCommand(traceId, resource, MetricEnum.ERROR,
                circuitBreakerContext, currentRTT, request, trafficType);
            // Any other exception is counted as ERROR and wrapped with the circuit-breaker code,
            // so the caller receives a SofaRpcException.
            throw new SofaRpcException(ServiceGovExceptionCode.CircuitBreakerCode,
                "SofaRpcServerCircuitBreakerException", e);
        }
        return sofaResponse;
    }

    /**
     * 构造支持能判别只有流量标这一个特征的：这样上面的3类标，就都能以唯一key去匹配
     */
    private String buildResource(String serviceKey, String methodName, String trafficType,
                                 String resType) {
        // Joins parts as serviceKey.methodName:trafficType:resType; ("svc", "*", "c", "r") gives
        // "svc.*:c:r".
        return serviceKey + "." + methodName + ":"
               + trafficType + ":" + resType;
    }

    private boolean isMapEmpty(Map map) {
        // Treats null the same as an empty map.
        return map == null || map.isEmpty();
    }

    private boolean isSofaResponseError(SofaResponse sofaResponse) {
        // A null response counts as success, since both error checks need a non-null response.
        return sofaResponse != null
               && (sofaResponse.isError() || sofaResponse.getAppResponse() instanceof Throwable);
    }

}
