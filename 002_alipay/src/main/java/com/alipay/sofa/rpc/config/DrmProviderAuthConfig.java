/*
 * Holds two provider-side auth switches that the DRM client pushes as strings; each setter parses
 * its text, stores it in a volatile field and logs the new value.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.common.ProviderAuthConstants;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;

/**
 * 服务端鉴权的动态配置：无鉴权规则时是否拒绝、鉴权日志开关
 *
 */
@DResource(id = "com.alipay.sofa.rpc.auth.provider")
public class DrmProviderAuthConfig {

    /** 没有鉴权规则时是否拒绝请求 */
    @DAttribute
    private volatile boolean rejectRequestWhenNoAuthRule = false;

    /** 鉴权日志开关 */
    @DAttribute
    private volatile boolean authLogEnabled              = ProviderAuthConstants.AUTH_LOG_ENABLED;

    public boolean isRejectRequestWhenNoAuthRule() {
        return rejectRequestWhenNoAuthRule;
    }

    public void setRejectRequestWhenNoAuthRule(String rejectRequestWhenNoAuthRule) {
        // Only "true", in any case, turns it on; null or any other text turns it off.
        this.rejectRequestWhenNoAuthRule = Boolean.parseBoolean(rejectRequestWhenNoAuthRule);
        DrmConfigChangeLogUtils.logChangedEvent("rejectRequestWhenNoAuthRule", this.rejectRequestWhenNoAuthRule);
    }

    public boolean isAuthLogEnabledBoolean() {
        return authLogEnabled;
    }

    public void setAuthLogEnabled(String authLogEnabled) {
        this.authLogEnabled = Boolean.parseBoolean(authLogEnabled);
        DrmConfigChangeLogUtils.logChangedEvent("authLogEnabled", this.authLogEnabled);
    }
}
