/*
 * Stand-in for the RPC framework's application configs (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common;

/**
 * Configs read from system properties; an app's own value is "&lt;app&gt;.&lt;key&gt;".
 */
public class SofaConfigs {

    public static String getStringValue(String appName, String key, String defaultValue) {
        String value = appName == null ? null : System.getProperty(appName + "." + key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value == null ? defaultValue : value;
    }

    public static int getIntegerValue(String key, int defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }
}
