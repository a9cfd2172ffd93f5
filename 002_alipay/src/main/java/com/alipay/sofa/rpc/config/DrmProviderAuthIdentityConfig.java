/*
 * Holds the provider-side identity-check settings that the DRM client pushes as strings: two
 * switches and four numeric limits for cached check results. Each setter parses its text into a
 * volatile field and logs the parsed value. Readers take the current value through getters, and a
 * change has no other side effect.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.common.ProviderAuthConstants;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 服务端身份校验的动态配置：开关、强制校验、校验结果缓存的数量与时长
 *
 */
@DResource(id = "com.alipay.sofa.rpc.auth.provider.identity")
public class DrmProviderAuthIdentityConfig {

    /** 身份校验开关 */
    @DAttribute
    private volatile boolean enabled                     = ProviderAuthConstants.AUTH_IDENTITY_ENABLED;

    /** 强制身份校验开关 */
    @DAttribute
    private volatile boolean forceAuthIdentify           = ProviderAuthConstants.AUTH_IDENTITY_FORCE;

    /** 缓存清理定时任务队列最大长度 */
    @DAttribute
    private volatile int     bufferScheduledMaxQueueSize = ProviderAuthConstants.AUTH_IDENTITY_BUFFER_CLEAN_MAX_QUEUE_SIZE;

    /** 缓存的校验结果最大数量 */
    @DAttribute
    private volatile int     totalBufferCount            = ProviderAuthConstants.AUTH_IDENTITY_TOTAL_BUFFER_COUNT;

    /** 校验出错时的缓存时间(ms) */
    @DAttribute
    private volatile int     errorBufferTime             = ProviderAuthConstants.AUTH_IDENTITY_ERROR_BUFFER_TIME;

    /** 校验失败时的缓存时间(ms) */
    @DAttribute
    private volatile int     failBufferTime              = ProviderAuthConstants.AUTH_IDENTITY_FAIL_BUFFER_TIME;

    public boolean isEnabledBoolean() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        // Boolean.parseBoolean: only "true", in any case, enables the check. Null or other text
        // disables it, so a malformed push turns it off rather than keeping the old value.
        this.enabled = Boolean.parseBoolean(enabled);
        DrmConfigChangeLogUtils.logChangedEvent("enabled", this.enabled);
    }

    public boolean isForceAuthIdentifyBoolean() {
        return forceAuthIdentify;
    }

    public void setForceAuthIdentify(String forceAuthIdentify) {
        // Same parsing rule as enabled: anything other than "true" turns forced checking off.
        this.forceAuthIdentify = Boolean.parseBoolean(forceAuthIdentify);
        DrmConfigChangeLogUtils.logChangedEvent("forceAuthIdentify", this.forceAuthIdentify);
    }

    public int getBufferScheduledMaxQueueSize() {
        return bufferScheduledMaxQueueSize;
    }

    public void setBufferScheduledMaxQueueSize(String bufferScheduledMaxQueueSize) {
        // NumberUtils.toInt keeps the current value on null or unparsable text, so "200" sets 200
        // and "2s" changes nothing.
        this.bufferScheduledMaxQueueSize = NumberUtils.toInt(bufferScheduledMaxQueueSize,
            this.bufferScheduledMaxQueueSize);
        DrmConfigChangeLogUtils.logChangedEvent("bufferScheduledMaxQueueSize", this.bufferScheduledMaxQueueSize);
    }

    public int getTotalBufferCount() {
        return totalBufferCount;
    }

    public void setTotalBufferCount(String totalBufferCount) {
        // Any parsable int is taken as is, zero and negative values included.
        this.totalBufferCount = NumberUtils.toInt(totalBufferCount, this.totalBufferCount);
        DrmConfigChangeLogUtils.logChangedEvent("totalBufferCount", this.totalBufferCount);
    }

    public int getErrorBufferTime() {
        return errorBufferTime;
    }

    public void setErrorBufferTime(String errorBufferTime) {
        // Milliseconds. "3000" sets 3000, while text with a unit such as "3s" fails to parse and
        // leaves the old value.
        this.errorBufferTime = NumberUtils.toInt(errorBufferTime, this.errorBufferTime);
        DrmConfigChangeLogUtils.logChangedEvent("errorBufferTime", this.errorBufferTime);
    }

    public int getFailBufferTime() {
        return failBufferTime;
    }

    public void setFailBufferTime(String failBufferTime) {
        this.failBufferTime = NumberUtils.toInt(failBufferTime, this.failBufferTime);
        DrmConfigChangeLogUtils.logChangedEvent("failBufferTime", this.failBufferTime);
    }
}
