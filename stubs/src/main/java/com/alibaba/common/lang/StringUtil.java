/*
 * Stand-in for the common string helpers: hands on to commons-lang3.
 */
package com.alibaba.common.lang;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers used by the project.
 */
public class StringUtil {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    public static boolean isNotBlank(String str) {
        return StringUtils.isNotBlank(str);
    }

    public static boolean isEmpty(String str) {
        return StringUtils.isEmpty(str);
    }

    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        return StringUtils.equalsIgnoreCase(str1, str2);
    }

    public static String replace(String text, String repl, String with) {
        return StringUtils.replace(text, repl, with);
    }
}
