/*
 * Stand-in for the remoting library's connection URL (it can't be had); a plain version written from this project's callers.
 */
package com.alipay.remoting;

/**
 * A server address to connect to. The stand-in opens no connections, so protocol code and connection count are not kept.
 */
public class Url {

    private final String ip;

    private final int    port;

    public Url(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public void setProtocol(byte protocol) {
    }

    public void setConnNum(int connNum) {
    }

    /** The address as "ip:port". */
    public String getOriginUrl() {
        return ip + ":" + port;
    }
}
