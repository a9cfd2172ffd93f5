/*
 * Maps eight-digit log codes to English message templates and renders them through getLog. The
 * MESSAGES table is filled once in the static initialiser and only read afterwards. getLog looks
 * up a code, fills its positional placeholders with MessageFormat and prefixes the result with
 * RPC- and the code.
 */
package com.alipay.sofa.rpc.log;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * 企业版扩展的日志码：每个码对应一条消息，参数按位置填入（消息也用作异常文本）。
 */
public class AlipayLogCodes {

    /**
     * Codes are looked up as exact strings, so a new constant renders a message only once it is
     * also put into MESSAGES below.
     */
    public static final String               ERROR_LDC_ZMODE_FALSE            = "02600001";
    public static final String               ERROR_LDC_APPNAME_EMPTY          = "02600002";
    public static final String               ERROR_LDC_ZMG_URL_EMPTY          = "02600003";
    public static final String               ERROR_LDC_ROUTE_STRATEGY_EMPTY   = "02600004";
    public static final String               ERROR_LDC_TARGET_ZONE_EMPTY      = "02600005";
    public static final String               ERROR_BATCH_UNREG                = "02600101";
    public static final String               ERROR_SIGNATURE_SIGN_ERROR       = "02600102";
    public static final String               ERROR_REG_DRM_OBJECT             = "02600103";
    public static final String               ERROR_ENV_ERROR                  = "02600104";
    public static final String               ERROR_COMMAND_BEYOND_QUEUE_SIZE  = "02600105";
    public static final String               ERROR_SCHEDULED_EXECUTOR         = "02600106";
    public static final String               ERROR_DYNAMIC_MANAGER_LOAD       = "02600201";
    public static final String               ERROR_GET_TOKKEN                 = "02600202";
    public static final String               ERROR_CONSUMER_IDENTITY_REFRESH  = "02600203";
    public static final String               ERROR_CACHE_SIZE_OVER            = "02600204";
    public static final String               ERROR_REMOVE_TOKEN_FROM_CACHE    = "02600205";

    /**
     * A plain HashMap, written only during class initialisation, which the JVM completes before
     * other threads can use the class, and read-only afterwards.
     */
    private static final Map<String, String> MESSAGES                         = new HashMap<String, String>();

    static {
        MESSAGES.put(ERROR_LDC_ZMODE_FALSE, "Zone mode is off, the zone route strategy can not be used");
        MESSAGES.put(ERROR_LDC_APPNAME_EMPTY, "App name is empty, the zone route strategy can not be created");
        MESSAGES.put(ERROR_LDC_ZMG_URL_EMPTY, "Zone management url is empty, the zone route strategy can not be created");
        MESSAGES.put(ERROR_LDC_ROUTE_STRATEGY_EMPTY, "No zone route strategy was created");
        MESSAGES.put(ERROR_LDC_TARGET_ZONE_EMPTY, "Target zone of the LDC route is empty");
        MESSAGES.put(ERROR_BATCH_UNREG, "Batch unregister from the registry failed");
        MESSAGES.put(ERROR_SIGNATURE_SIGN_ERROR, "Signing the gateway request failed, interface: {0}, access key: {1}, host: {2}");
        MESSAGES.put(ERROR_REG_DRM_OBJECT, "Registering the DRM object {0} failed");
        MESSAGES.put(ERROR_ENV_ERROR, "Environment value {0} is wrong");
        MESSAGES.put(ERROR_COMMAND_BEYOND_QUEUE_SIZE, "Scheduled commands are beyond the queue size {0}");
        MESSAGES.put(ERROR_SCHEDULED_EXECUTOR, "Scheduled executor task failed");
        MESSAGES.put(ERROR_DYNAMIC_MANAGER_LOAD, "Loading the dynamic config manager failed");
        MESSAGES.put(ERROR_GET_TOKKEN, "Getting the identity token failed");
        MESSAGES.put(ERROR_CONSUMER_IDENTITY_REFRESH, "Refreshing the consumer identity failed");
        MESSAGES.put(ERROR_CACHE_SIZE_OVER, "Cache size is over the threshold {0}, token {1} is not cached");
        MESSAGES.put(ERROR_REMOVE_TOKEN_FROM_CACHE, "Removing the token {0} from the cache failed");
    }

    /**
     * 取日志码对应的消息，并填入参数
     *
     * @param code 日志码
     * @param args 参数
     * @return "RPC-码: 消息"
     */
    public static String getLog(String code, Object... args) {
        String message = MESSAGES.get(code);
        // An unregistered code, or null, yields only "RPC-" plus the code, and the arguments are
        // dropped.
        if (message == null) {
            return "RPC-" + code;
        }
        // For example, getLog(ERROR_REG_DRM_OBJECT, "authRule") gives "RPC-02600103: Registering
        // the DRM object authRule failed". MessageFormat leaves an unfilled placeholder such as
        // {1} as text, ignores extra arguments, and reads a single quote in a template as a quote
        // mark, so any apostrophe added to a message must be doubled.
        return "RPC-" + code + ": " + MessageFormat.format(message, args);
    }
}
