/*
 * A zone client exception subclass built from a message alone.
 */
package com.alipay.zoneclient.zoneapi;

/**
 * 超时异常, 全链路压测R->G调用时抛出
 */
public class TimeoutException extends ZoneClientException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(String message) {
        super(message);
    }
}
