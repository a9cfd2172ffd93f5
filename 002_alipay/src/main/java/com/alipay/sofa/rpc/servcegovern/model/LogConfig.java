package com.alipay.sofa.rpc.servcegovern.model;

/**
 * 治理事件日志配置：是否打印，以及级别（INFO/WARN/ERROR/DEBUG）
 *
 */
public class LogConfig {

    /**
     * Used when a rule carries no log config: enabled, at INFO.
     */
    public static final LogConfig DEFAULT_LOG_CONFIG = new LogConfig();

    // 开关
    private boolean enabled = true;

    // 日志级别
    private String  level   = "INFO";

    public boolean isEnabled() {
        return enabled;
    }

    public String getLevel() {
        return level;
    }
}
