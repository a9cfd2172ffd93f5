/*
 * Stand-in for the RPC framework's string helpers (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers.
 */
public class StringUtils {

    public static final String EMPTY = "";

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return !isEmpty(cs);
    }

    public static boolean isBlank(CharSequence cs) {
        if (cs != null) {
            for (int i = 0; i < cs.length(); i++) {
                if (!Character.isWhitespace(cs.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean equals(CharSequence s1, CharSequence s2) {
        return s1 == null ? s2 == null : s2 != null && s1.toString().equals(s2.toString());
    }

    /** The object's text, or "" for null. */
    public static String defaultString(Object str) {
        return str == null ? EMPTY : str.toString();
    }

    /** Splits on the separator, trimming each part and dropping empty ones. */
    public static String[] split(String src, String separator) {
        if (isEmpty(src)) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        while (true) {
            int end = separator == null || separator.isEmpty() ? -1 : src.indexOf(separator, start);
            String part = (end < 0 ? src.substring(start) : src.substring(start, end)).trim();
            if (!part.isEmpty()) {
                parts.add(part);
            }
            if (end < 0) {
                break;
            }
            start = end + separator.length();
        }
        return parts.toArray(new String[0]);
    }
}
