/*
 * Lazily created singleton that owns the shared LdcPublishDrmConfig, through which pushed publish
 * and route configs reach the providers.
 */
package com.alipay.sofa.rpc.ldc;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.common.RpcConfigs;

public class LdcProviderDrmHolder {


    private static LdcPublishDrmConfig resourceObject = new LdcPublishDrmConfig();


    /**
     * Registration with the DRM client happens once, when getInstance is first called.
     */
    private LdcProviderDrmHolder() {
        String app = RpcConfigs.getStringValue("sofa.app.name");
        DRMClient.getInstance().register(resourceObject,app);
    }

    public LdcPublishDrmConfig getResourceObject(){
        return resourceObject;
    }

    public static LdcProviderDrmHolder getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    private static class SingletonClassInstance {

        private static LdcProviderDrmHolder INSTANCE = new LdcProviderDrmHolder();
    }
}
