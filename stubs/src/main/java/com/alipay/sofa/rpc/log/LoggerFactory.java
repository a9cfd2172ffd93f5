/*
 * Stand-in for the RPC framework's logger factory (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.log;

/**
 * Makes framework loggers backed by slf4j.
 */
public class LoggerFactory {

    public static Logger getLogger(Class clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
