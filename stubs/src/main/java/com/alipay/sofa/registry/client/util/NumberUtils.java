/*
 * Stand-in for the registry client's number helpers.
 */
package com.alipay.sofa.registry.client.util;

/**
 * Stand-in: whole-number checks and parsing (a leading sign is allowed).
 */
public class NumberUtils {

    public static boolean isNumber(String s) {
        return s != null && s.matches("[-+]?\\d+");
    }

    public static int stringToInt(String s) {
        return Integer.parseInt(s);
    }
}
