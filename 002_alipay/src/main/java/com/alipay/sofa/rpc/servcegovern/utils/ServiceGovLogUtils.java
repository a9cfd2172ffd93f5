/*
 * Writes service-governance events for downgrade, circuit breaker and fault injection as one log
 * line. The line holds the event type, then the context pairs joined by semicolons. A LogConfig
 * decides whether the event is logged and at which level. A null config falls back to
 * LogConfig.DEFAULT_LOG_CONFIG.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;
import com.google.common.base.Joiner;

import java.util.List;

public class ServiceGovLogUtils {

    private static final Logger logger               = LoggerFactory
                                                         .getLogger(ServiceGovLogUtils.class);

    private static final String LOG_TYPE_DOWNGRADE   = "servicegov-downgrade";
    private static final String LOG_TYPE_CIRCUITBREAKER     = "servicegov-circuit-breaker";
    private static final String LOG_TYPE_FAULTINJECT = "servicegov-fault-inject";

    /**
     * Joins the pairs through their toString, separated by ";".
     */
    private static final Joiner JOINER               = Joiner.on(";");

    public static void logDowngradeEvent(List<KVPair> logContext, LogConfig logConfig) {
        logEvent(LOG_TYPE_DOWNGRADE, logContext, logConfig);
    }

    public static void logCircuitbreakerEvent(List<KVPair> logContext, LogConfig logConfig) {
        logEvent(LOG_TYPE_CIRCUITBREAKER, logContext, logConfig);
    }

    public static void logFaultInjectEvent(List<KVPair> logContext, LogConfig logConfig) {
        logEvent(LOG_TYPE_FAULTINJECT, logContext, logConfig);
    }

    public static void logEvent(String type, List<KVPair> logContext, LogConfig logConfig) {
        // 日志配置
        if (logConfig == null) {
            logConfig = LogConfig.DEFAULT_LOG_CONFIG;
        }
        String logLevel = logConfig.getLevel();
        boolean logEnabled = logConfig.isEnabled();

        // 根据日志配置，判断是否打印日志
        if (!logEnabled) {
            return;
        }
        // INFO and DEBUG check the logger's level before building the context string, while WARN
        // and ERROR go to the logger unchecked; a level matching none of the four names, compared
        // ignoring case, logs nothing.
        if ("INFO".equalsIgnoreCase(logLevel) && logger.isInfoEnabled()) {
            // E.g. a downgrade with two pairs logs "servicegov-downgrade;<pair1>;<pair2>;", where
            // the trailing semicolon comes from the pattern.
            logger.info("{};{};", type, genLogContextStr(logContext));
        } else if ("WARN".equalsIgnoreCase(logLevel)) {
            logger.warn("{};{};", type, genLogContextStr(logContext));
        } else if ("ERROR".equalsIgnoreCase(logLevel)) {
            logger.error("{};{};", type, genLogContextStr(logContext));
        } else if ("DEBUG".equalsIgnoreCase(logLevel) && logger.isDebugEnabled()) {
            logger.debug("{};{};", type, genLogContextStr(logContext));
        }
    }

    private static String genLogContextStr(List<KVPair> logContext) {
        // A null or empty list gives "", so the line reads "type;;".
        if (logContext == null || logContext.isEmpty()) {
            return "";
        }
        return JOINER.join(logContext);
    }
}
