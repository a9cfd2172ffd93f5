/*
 * Registers an object with the DRMClient singleton under a fixed region and app name. A new Config
 * is built for each call. Any Throwable is logged with the object's simple class name and not
 * rethrown, so the caller cannot see a failed registration.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.model.Config;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

public class DrmRegisterUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DrmRegisterUtils.class);

    private static final String REGION = "sofa";
    private static final String APP_NAME = "config";

    private static Config createDrmMetaDataConfig() {
        Config config = new Config();
        config.setRegion(REGION);
        config.setAppName(APP_NAME);
        return config;
    }


    public static void registerDrmResource(Object resourceObject){
        try{
            DRMClient.getInstance().register(resourceObject, createDrmMetaDataConfig());
        } catch (Throwable t){
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_REG_DRM_OBJECT,
                resourceObject.getClass().getSimpleName()), t);
        }
    }
}
