/*
 * Stand-in for the tracer library's timestamp format (the tracer itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.common.tracer.core.appender.self;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats log timestamps.
 */
public class Timestamp {

    /** The time as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
