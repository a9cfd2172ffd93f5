/*
 * Publish judge backed by the DRM-pushed publish config. It always reports success: with the
 * configured cells when the service has an entry, and with no cell otherwise.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.sofa.rpc.api.ldc.LdcPublishJudgeResult;
import com.alipay.sofa.rpc.api.ldc.LdcPublishProvider;
import com.alipay.sofa.rpc.config.ConfigUniqueNameGenerator;
import com.alipay.sofa.rpc.config.ProviderConfig;

public class DrmLdcPublishProvider implements LdcPublishProvider {
    @Override
    public LdcPublishJudgeResult zonePublish(ProviderConfig providerConfig) {
        LdcPublishJudgeResult ldcPublishJudgeResult = new LdcPublishJudgeResult();
        String serviceName = ConfigUniqueNameGenerator.getUniqueName(providerConfig);
        // Keyed by the provider's unique name, which must match the serviceName values in the
        // pushed config.
        if(LdcProviderDrmHolder.getInstance().getResourceObject().getPubContents().containsKey(serviceName)){
            ldcPublishJudgeResult.setSuccess(true);
            ldcPublishJudgeResult.setCell(LdcProviderDrmHolder.getInstance().getResourceObject().getPubContents().get(serviceName));
        }else{
            ldcPublishJudgeResult.setSuccess(true); // 返回成功，但是不设置cell的时候，默认全国都推
        }
        return ldcPublishJudgeResult;
    }

    @Override
    public int order() {
        return 1;
    }
}
