/*
 * Stand-in for the remoting library's connection URL (it can't be had); a plain version written from this project's callers.
 */
package com.alipay.remoting;

/**
 * A server address to connect to, with protocol code and connection count.
 */
public class Url {

    private final String ip;

    private final int    port;

    private byte         protocol;

    private int          connNum;

    public Url(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public byte getProtocol() {
        return protocol;
    }

    public void setProtocol(byte protocol) {
        this.protocol = protocol;
    }

    public int getConnNum() {
        return connNum;
    }

    public void setConnNum(int connNum) {
        this.connNum = connNum;
    }

    /** The address as "ip:port". */
    public String getOriginUrl() {
        return ip + ":" + port;
    }

    @Override
    public String toString() {
        return getOriginUrl();
    }
}
