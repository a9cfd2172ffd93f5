/*
 * Holds the "method" key as a shared public constant.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

public class FieldUtils {

    public static final String METHOD = "method";
}
