/*
 * Stand-in for the RPC framework's system info (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Facts about this machine.
 */
public class SystemInfo {

    /** This machine's address ("127.0.0.1" when it can't be found). */
    public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return "127.0.0.1";
        }
    }
}
