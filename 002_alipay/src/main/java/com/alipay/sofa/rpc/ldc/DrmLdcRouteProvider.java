/*
 * Computes a route id by running an Aviator expression from the DRM route config against the
 * call's arguments. The rule is looked up first under "service:method" and then under the service
 * name alone. With no rule, or an empty result, the judgement stays unsuccessful, so
 * LdcProviderManager moves on to the next route provider.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcRouteProvider;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.Expression;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DrmLdcRouteProvider implements LdcRouteProvider {


    /**
     * Computes the route uid from the configured rule for the service or method.
     *
     * @return uid
     */
    @Override
    public LdcRouteJudgeResult uidGenerator(ConsumerConfig consumerConfig, SofaRequest sofaRequest) {
        LdcRouteJudgeResult routeJudgeResult = new LdcRouteJudgeResult();

        routeJudgeResult.setSuccess(false);

        List<Object> methodArgs = Arrays.asList(sofaRequest.getMethodArgs());

        Map<String, Object> env = new HashMap<String, Object>();
        // Rules see the arguments as the list "args", e.g. args[0] for the first argument.
        env.put("args", methodArgs);

        String serviceName = ConfigUniqueNameGenerator.getUniqueName(consumerConfig);
        String methodName = sofaRequest.getMethodName();

        // A method-level rule takes precedence over a service-level one.
        String rule = LdcProviderDrmHolder.getInstance().getResourceObject().getRouteContents().get(serviceName + ":" + methodName);
        if(StringUtils.isEmpty(rule)){
            rule = LdcProviderDrmHolder.getInstance().getResourceObject().getRouteContents().get(serviceName);
            if(StringUtils.isEmpty(rule)){  // 该服务不在ldc的规则列表中
                return routeJudgeResult;
            }
        }
        // The true flag makes Aviator cache the compiled expression, so the same rule text is not
        // recompiled on each call.
        Expression expression = AviatorEvaluator.compile(rule, true);
        // The rule must evaluate to a String or null for this cast to hold.
        String routeId = (String)expression.execute(env);
        if (StringUtils.isEmpty(routeId)) {
            return routeJudgeResult;
        }

        routeJudgeResult.setSuccess(true);
        routeJudgeResult.setRouteId(routeId);

        return routeJudgeResult;
    }


    @Override
    public int order() {
        // With the descending sort in LdcProviderManager, 1000 places this before lower-order
        // route providers.
        return 1000;
    }

}
