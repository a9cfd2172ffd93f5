/*
 * Stand-in for the RPC framework's network helpers (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common.utils;

import java.net.InetSocketAddress;

/**
 * Network helpers.
 */
public class NetUtils {

    /** "ip:port" of the address, or "" for null. */
    public static String toIpString(InetSocketAddress address) {
        if (address == null) {
            return StringUtils.EMPTY;
        }
        String host = address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
        return host + ":" + address.getPort();
    }
}
