/*
 * Stand-in for the RPC framework's common helpers (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common.utils;

import java.util.Collection;

/**
 * Collection and number helpers.
 */
public class CommonUtils {

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection collection) {
        return !isEmpty(collection);
    }

    /** The number, or the default when it is null. */
    public static <T extends Number> T parseNum(T num, T defaultValue) {
        return num == null ? defaultValue : num;
    }
}
