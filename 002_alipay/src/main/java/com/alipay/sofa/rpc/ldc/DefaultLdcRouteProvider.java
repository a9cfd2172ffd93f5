package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcRouteProvider;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * Gives no route id, so the call is routed without a uid. Its order 0 sorts it after
 * DrmLdcRouteProvider (order 1000).
 */
public class DefaultLdcRouteProvider implements LdcRouteProvider {

    @Override
    public LdcRouteJudgeResult uidGenerator(ConsumerConfig consumerConfig, SofaRequest request) {
        LdcRouteJudgeResult result = new LdcRouteJudgeResult();
        result.setSuccess(false);
        return result;
    }

    @Override
    public int order() {
        return 0;
    }
}
