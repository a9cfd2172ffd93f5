/*
 * Stand-in for the RPC framework's REST receive event (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.event.rest;

import com.alipay.sofa.rpc.event.Event;

import org.jboss.resteasy.spi.HttpRequest;

/**
 * The REST server received a request, before it is dispatched.
 */
public class RestServerReceiveEvent implements Event {

    private final HttpRequest request;

    public RestServerReceiveEvent(HttpRequest request) {
        this.request = request;
    }

    public HttpRequest getRequest() {
        return request;
    }
}
