/*
 * Stand-in for the RPC framework's class-loader helpers (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common.utils;

/**
 * Class-loader helpers.
 */
public class ClassLoaderUtils {

    /** The thread's context class loader, else this class's loader. */
    public static ClassLoader getCurrentClassLoader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : ClassLoaderUtils.class.getClassLoader();
    }
}
