/*
 * Holds the consumer-side identity settings that the DRM client pushes as strings, parsing each
 * into a volatile field that readers take through plain getters. Each setter logs the parsed value
 * through DrmConfigChangeLogUtils. Only setEnabled has a side effect: once setIdentityAcquire has
 * supplied an IdentityAcquire, switching on triggers an immediate token fetch with the retry count
 * held at that moment.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.auth.IdentityAcquire;
import com.alipay.sofa.rpc.common.ConsumerIdentityConstants;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 客户端身份获取的动态配置：开关、获取失败的重试、token 刷新的时机
 *
 */
@DResource(id = "com.alipay.sofa.rpc.auth.consumer.identity")
public class DrmConsumerIdentityConfig {

    /** 身份获取开关 */
    @DAttribute
    private volatile boolean         enabled                       = ConsumerIdentityConstants.IDENTITY_ENABLED;

    /** 获取身份信息失败时，重试次数 */
    @DAttribute
    private volatile int             tokenGetErrorRetryMaxNum      = ConsumerIdentityConstants.IDENTITY_TOKEN_GET_ERROR_RETRY_MAX_NUM;

    /** 定时任务队列最大长度 */
    @DAttribute
    private volatile int             tokenScheduledMaxQueueSize    = ConsumerIdentityConstants.IDENTITY_TOKEN_TOKEN_SCHEDULED_MAX_QUEUE_SIZE;

    /** 最小有效期buffer(ms) */
    @DAttribute
    private volatile int             tokenMinAliveTimeBuffer       = ConsumerIdentityConstants.IDENTITY_TOKEN_MIN_ALIVE_TIME_BUFFER;

    /** 有效期百分比 */
    @DAttribute
    private volatile float           tokenAliveTimePercentage      = ConsumerIdentityConstants.IDENTITY_TOKEN_ALIVE_TIME_PERCENTAGE;

    /** 获取身份信息失败时，定时任务间隔(ms) */
    @DAttribute
    private volatile int             tokenGetErrorScheduleInterval = ConsumerIdentityConstants.IDENTITY_TOKEN_GET_ERROR_SCHEDULE_INTERVAL;

    /**
     * Null until setIdentityAcquire is called; until then setEnabled changes only the flag.
     */
    private volatile IdentityAcquire identityAcquire;

    public boolean isEnabledBoolean() {
        return enabled;
    }

    /**
     * 开关打开时，像首次启动一样先取一次 token 放进缓存（刷新任务随之恢复）
     */
    public void setEnabled(String enabled) {
        // Boolean.parseBoolean gives true only for "true" in any case. Null, empty or any other
        // text switches it off, whereas the numeric setters keep their old value.
        this.enabled = Boolean.parseBoolean(enabled);
        DrmConfigChangeLogUtils.logChangedEvent("enabled", this.enabled);
        if (this.enabled && identityAcquire != null) {
            // Reads tokenGetErrorRetryMaxNum as it is now, so a retry count pushed after the
            // switch does not apply to this fetch.
            identityAcquire.getAndRefreshToken(tokenGetErrorRetryMaxNum, false);
        }
    }

    public int getTokenGetErrorRetryMaxNum() {
        return tokenGetErrorRetryMaxNum;
    }

    public void setTokenGetErrorRetryMaxNum(String tokenGetErrorRetryMaxNum) {
        // NumberUtils.toInt falls back to the current value: "5" sets 5, while null, "" or "abc"
        // leaves the field unchanged. Any parsable int, zero or negative included, is taken as is.
        this.tokenGetErrorRetryMaxNum = NumberUtils.toInt(tokenGetErrorRetryMaxNum, this.tokenGetErrorRetryMaxNum);
        DrmConfigChangeLogUtils.logChangedEvent("tokenGetErrorRetryMaxNum", this.tokenGetErrorRetryMaxNum);
    }

    public int getTokenScheduledMaxQueueSize() {
        return tokenScheduledMaxQueueSize;
    }

    public void setTokenScheduledMaxQueueSize(String tokenScheduledMaxQueueSize) {
        // Same fallback rule: unparsable text keeps the current queue size.
        this.tokenScheduledMaxQueueSize = NumberUtils.toInt(tokenScheduledMaxQueueSize,
            this.tokenScheduledMaxQueueSize);
        DrmConfigChangeLogUtils.logChangedEvent("tokenScheduledMaxQueueSize", this.tokenScheduledMaxQueueSize);
    }

    public int getTokenMinAliveTimeBuffer() {
        return tokenMinAliveTimeBuffer;
    }

    public void setTokenMinAliveTimeBuffer(String tokenMinAliveTimeBuffer) {
        this.tokenMinAliveTimeBuffer = NumberUtils.toInt(tokenMinAliveTimeBuffer, this.tokenMinAliveTimeBuffer);
        DrmConfigChangeLogUtils.logChangedEvent("tokenMinAliveTimeBuffer", this.tokenMinAliveTimeBuffer);
    }

    public float getTokenAliveTimePercentage() {
        return tokenAliveTimePercentage;
    }

    public void setTokenAliveTimePercentage(String tokenAliveTimePercentage) {
        // Parsed with NumberUtils.toFloat, so "0.8" sets 0.8 and unparsable text keeps the current
        // percentage.
        this.tokenAliveTimePercentage = NumberUtils.toFloat(tokenAliveTimePercentage, this.tokenAliveTimePercentage);
        DrmConfigChangeLogUtils.logChangedEvent("tokenAliveTimePercentage", this.tokenAliveTimePercentage);
    }

    public int getTokenGetErrorScheduleInterval() {
        return tokenGetErrorScheduleInterval;
    }

    public void setTokenGetErrorScheduleInterval(String tokenGetErrorScheduleInterval) {
        this.tokenGetErrorScheduleInterval = NumberUtils.toInt(tokenGetErrorScheduleInterval,
            this.tokenGetErrorScheduleInterval);
        DrmConfigChangeLogUtils.logChangedEvent("tokenGetErrorScheduleInterval", this.tokenGetErrorScheduleInterval);
    }

    public void setIdentityAcquire(IdentityAcquire identityAcquire) {
        this.identityAcquire = identityAcquire;
    }
}
