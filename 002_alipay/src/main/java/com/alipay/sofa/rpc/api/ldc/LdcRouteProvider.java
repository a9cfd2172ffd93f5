/*
 * Declares a routing executor that derives a judgment from a consumer config and request, plus its
 * order.
 */
package com.alipay.sofa.rpc.api.ldc;

import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;

public interface LdcRouteProvider {

    /**
     * uid 唯一id
     */
    LdcRouteJudgeResult uidGenerator(ConsumerConfig consumerConfig, SofaRequest request);

    /**
     * 单元化执行器顺序
     */
    int order();
}
