/*
 * Stand-in for the RPC framework's tracer module (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.module;

/**
 * The tracer module: on unless the system property "sofa.rpc.tracer.enable" is false.
 */
public class SofaTracerModule {

    public static boolean isEnable() {
        return !"false".equalsIgnoreCase(System.getProperty("sofa.rpc.tracer.enable"));
    }
}
