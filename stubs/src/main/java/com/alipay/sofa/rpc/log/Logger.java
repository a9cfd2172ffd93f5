/*
 * Stand-in for the RPC framework's logger (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.log;

/**
 * The framework's logger: hands on to slf4j; an app name is put before the message.
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    public boolean isInfoEnabled(String appName) {
        return delegate.isInfoEnabled();
    }

    public void debug(String format, Object... args) {
        delegate.debug(format, args);
    }

    public void info(String message) {
        delegate.info(message);
    }

    public void info(String format, Object... args) {
        delegate.info(format, args);
    }

    public void infoWithApp(String appName, String message) {
        delegate.info(withApp(appName, message));
    }

    public void warn(String message) {
        delegate.warn(message);
    }

    public void warn(String format, Object... args) {
        delegate.warn(format, args);
    }

    public void error(String message) {
        delegate.error(message);
    }

    public void error(String message, Throwable t) {
        delegate.error(message, t);
    }

    public void error(String format, Object... args) {
        delegate.error(format, args);
    }

    public void errorWithApp(String appName, String message) {
        delegate.error(withApp(appName, message));
    }

    public void errorWithApp(String appName, String message, Throwable t) {
        delegate.error(withApp(appName, message), t);
    }

    private static String withApp(String appName, String message) {
        return appName == null ? message : "[" + appName + "]" + message;
    }
}
