/*
 * Stand-in for the registry client's string helpers: hands on to commons-lang3.
 */
package com.alipay.sofa.registry.client.util;

/**
 * Stand-in: string checks.
 */
public class StringUtils {

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNotEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(s);
    }
}
