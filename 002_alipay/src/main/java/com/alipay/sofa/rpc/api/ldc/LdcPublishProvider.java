/*
 * Declares a publish executor that judges a ProviderConfig and reports its sort order.
 */
package com.alipay.sofa.rpc.api.ldc;

import com.alipay.sofa.rpc.config.ProviderConfig;

public interface LdcPublishProvider {

    /**
     * 售卖单元发布执行器
     */
    LdcPublishJudgeResult zonePublish(ProviderConfig providerConfig);

    /**
     * 执行器顺序
     */
    int order();

}
