/*
 * Wraps SLF4J info logging in an isInfoEnabled check, so each call writes only when the logger has
 * info enabled.
 */
package com.alipay.zoneclient.internal;

import org.slf4j.Logger;

/**
 * 日志工具: 开启info级别时才输出
 */
public class LogUtil {

    public static void info(Logger logger, String msg) {
        if (logger.isInfoEnabled()) {
            logger.info(msg);
        }
    }

    public static void info(Logger logger, String format, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(format, args);
        }
    }
}
