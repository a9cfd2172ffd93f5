/*
 * Stand-in for the RPC framework's global configs (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common;

/**
 * Global configs, read from system properties.
 */
public class RpcConfigs {

    public static String getStringValue(String key) {
        return System.getProperty(key);
    }

    /** The system property, or the default when it is unset. */
    public static <T> T getOrDefaultValue(String key, T defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(value);
        }
        if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(value);
        }
        if (defaultValue instanceof Long) {
            return (T) Long.valueOf(value);
        }
        return (T) value;
    }
}
