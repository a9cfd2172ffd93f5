package com.alipay.sofa.rpc.common;

public class ProviderAuthConstants {

    /**
     * envkey
     */
    public static final String  MIST_IDENTITY_POST_ENDPOINT_KET    = "MIST_IDENTITY_POST_ENDPOINT";

    /**
     * temp value
     */
    public static final String  MIST_IDENTITY_POST_ENDPOINT        = "/v1/identity/verify/jwt-svid";

    /**
     * if cache identity info.(forbid cache means just return from server.)
     */
    public static final boolean AUTH_IDENTITY_ENABLED              = true;

    /**
     * 检查失败重放buffer时间(ms)
     */
    public static final int     AUTH_IDENTITY_FAIL_BUFFER_TIME     = 30000;

    public static final int     AUTH_IDENTITY_ERROR_RETRY_MAX_NUM  = 3;

    /**
     * 验证失败时，定时任务间隔(ms)
     */
    public static final int     AUTH_IDENTITY_ERROR_BUFFER_TIME    = 100;

    /**
     * 存储校验identity key的map最大值
     */
    public static final int     AUTH_IDENTITY_TOTAL_BUFFER_COUNT   = 10000;

    /**
     * 存储清理buffer的队列大小
     */
    public static final int     AUTH_IDENTITY_BUFFER_CLEAN_MAX_QUEUE_SIZE = 10000;

    /**
     * 存储失败重试时，定时任务队列最大长度
     */
    public static final int     AUTH_IDENTITY_RETRY_MAX_QUEUE_SIZE = 10000;
    /**
     * always check identity switch.
     */
    public static final boolean AUTH_IDENTITY_FORCE                = false;

    /**
     * force check identity switch key in ENV.
     */
    public static final String  AUTH_IDENTITY_FORCE_KEY            = "SOFA_RPC_FORCE_IDENTIFY_ENABLED";

    public static final String  OBSERVER_MODE                              = "OBSERVER";

    public static final String  REJECT_MODE                             = "REJECT";

    public static final String  FORCE_MODE                              = "FORCE";

    /**
     * if auth log enabled.
     */
    public static final boolean AUTH_LOG_ENABLED                   = true;

    /**
     * check identity log switch key in ENV.
     */
    public static final String  AUTH_LOG_ENABLED_KEY               = "SOFA_RPC_AUTH_LOG_ENABLED";
}
