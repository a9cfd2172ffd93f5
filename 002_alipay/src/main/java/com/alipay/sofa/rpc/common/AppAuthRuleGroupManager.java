/*
 * Lazily creates one process-wide holder for the current application's auth rule group, which is
 * backed by a DrmAppAuthRuleConfig registered with DRMClient. The app name comes from the
 * sofa.app.name runtime value, or else from the first registered provider config. It becomes the
 * DRM id under the region and app name taken from AuthConstants. If no name is found, nothing is
 * registered, and the getter and setter quietly do nothing.
 */
package com.alipay.sofa.rpc.common;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.model.Config;
import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.config.DrmAppAuthRuleConfig;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * get access rule of current app.
 *
 *
 */
public class AppAuthRuleGroupManager {

    private static final Logger            LOGGER                    = LoggerFactory
                                                                         .getLogger(AppAuthRuleGroupManager.class);

    private DrmAppAuthRuleConfig           drmAppAuthRuleConfig;

    /**
     * Volatile, so that the double-checked lock in getInstance publishes a fully constructed
     * object.
     */
    private static volatile AppAuthRuleGroupManager instance;

    private AppAuthRuleGroupManager() {
        String currentAppName = (String) RpcRuntimeContext.get("sofa.app.name");
        if (StringUtils.isBlank(currentAppName)) {
            try {
                // Throws when no provider is registered yet. The error is logged and the name
                // stays blank.
                currentAppName = RpcRuntimeContext.getProviderConfigs().get(0).getProviderConfig()
                    .getApplication().getAppName();
            } catch (Exception e) {
                LOGGER.error("Get app name from RpcRuntimeContext failed.", e);
            }
        }

        if (StringUtils.isBlank(currentAppName)) {
            LOGGER.warn("Can not get app name from RpcRuntimeContext");
            // Leaves drmAppAuthRuleConfig null. The instance is still stored by getInstance, so
            // this constructor does not run again.
            return;
        }

        //register drm config
        Config config = new Config();
        config.setRegion(AuthConstants.REGION);
        config.setAppName(AuthConstants.APP_NAME);
        config.setId(currentAppName);
        drmAppAuthRuleConfig = new DrmAppAuthRuleConfig();
        DRMClient.getInstance().register(drmAppAuthRuleConfig, config);
    }

    public static AppAuthRuleGroupManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AppAuthRuleGroupManager.class) {
            if (instance != null) {
                return instance;
            }
            instance = new AppAuthRuleGroupManager();
            return instance;
        }
    }

    public AuthRuleGroup getAuthRuleGroup() {
        // Null only when the constructor found no app name.
        if (drmAppAuthRuleConfig == null) {
            return null;
        }
        return drmAppAuthRuleConfig.getAuthRuleGroup();
    }

    public void setAuthRuleGroup(String authRuleGroup) {
        if (drmAppAuthRuleConfig == null) {
            return;
        }
        drmAppAuthRuleConfig.setAuthRule(authRuleGroup);
    }
}
