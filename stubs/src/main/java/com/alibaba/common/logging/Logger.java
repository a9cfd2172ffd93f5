/*
 * Stand-in for the common logging toolkit's Logger: hands on to slf4j.
 */
package com.alibaba.common.logging;

/**
 * Logger with the members the project calls, handing on to an slf4j logger.
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void warn(String message) {
        delegate.warn(message);
    }

    public void error(String message, Throwable t) {
        delegate.error(message, t);
    }
}
