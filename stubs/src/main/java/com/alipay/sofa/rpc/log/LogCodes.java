/*
 * Stand-in for the RPC framework's log codes (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.log;

import java.util.Arrays;

/**
 * Turns a log code and its arguments into a message: the code, then the arguments.
 */
public class LogCodes {

    public static String getLog(String code, Object... args) {
        return "RPC-" + getLiteLog(code, args);
    }

    public static String getLiteLog(String code, Object... args) {
        return args == null || args.length == 0 ? code : code + ": " + Arrays.toString(args);
    }
}
