/*
 * Stand-in for the common logging toolkit's LoggerFactory: hands on to slf4j.
 */
package com.alibaba.common.logging;

/**
 * Makes loggers named after a class.
 */
public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
