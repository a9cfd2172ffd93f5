/*
 * Holds the "system" type code as a shared public constant.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

public class TypeUtils {

    public static final String SYSTEM = "system";
}
