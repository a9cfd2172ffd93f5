/*
 * Keys and defaults for fetching a consumer's identity token: the environment key and default path
 * of the issue endpoint, the lifetime fraction and minimum buffer in ms used to refresh before
 * expiry, and the retry count, retry interval and queue cap that apply when a fetch fails.
 */
package com.alipay.sofa.rpc.common;

public class ConsumerIdentityConstants {

    /**
     * envkey
     */
    public static final String  MIST_IDENTITY_GET_ENDPOINT_KET                = "MIST_IDENTITY_GET_ENDPOINT";

    /**
     * MIST_IDENTITY_GET_ENDPOINT
     */
    public static final String  MIST_IDENTITY_GET_ENDPOINT                    = "/v1/identity/issue/jwt-svid";

    /**
     * IDENTITY_ENABLED
     */
    public static final boolean IDENTITY_ENABLED                              = true;

    /**
     * 更新避免过期,有效期百分比
     */
    public static final float   IDENTITY_TOKEN_ALIVE_TIME_PERCENTAGE          = 0.8F;

    /**
     * 更新避免过期,最小有效期buffer(ms)
     */
    public static final int     IDENTITY_TOKEN_MIN_ALIVE_TIME_BUFFER          = 30000;

    /**
     * 获取身份信息失败时，重试次数
     */
    public static final int     IDENTITY_TOKEN_GET_ERROR_RETRY_MAX_NUM        = 3;

    /**
     * 获取身份信息失败时，定时任务间隔(ms)
     */
    public static final int     IDENTITY_TOKEN_GET_ERROR_SCHEDULE_INTERVAL    = 100;

    /**
     * 定时任务队列最大长度
     */
    public static final int     IDENTITY_TOKEN_TOKEN_SCHEDULED_MAX_QUEUE_SIZE = 10000;
}
