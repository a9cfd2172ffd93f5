/*
 * Stand-in for the remoting library's string helpers (it can't be had); a plain version written from this project's callers.
 */
package com.alipay.remoting.util;

/**
 * String helpers.
 */
public class StringUtils {

    public static boolean isBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isBlank(cs);
    }

    public static boolean equals(CharSequence s1, CharSequence s2) {
        return org.apache.commons.lang3.StringUtils.equals(s1, s2);
    }
}
