/*
 * Publish judge that always succeeds with cell "all", which LdcProviderManager reads as publishing
 * in every zone.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcPublishJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcPublishProvider;
import com.alipay.sofa.rpc.config.ProviderConfig;

public class DefaultLdcPublishProvider implements LdcPublishProvider{
    /**
     * 控制服务发布到专有云中
     */
    @Override
    public LdcPublishJudgeResult zonePublish(ProviderConfig providerConfig) {

        LdcPublishJudgeResult result = new LdcPublishJudgeResult();
        result.setSuccess(true);
        result.setCell("all");

        return result;
    }

    @Override
    public int order() {
        return 0;
    }
}
