/*
 * Stand-in for the RPC framework's REST send event (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.event.rest;

import com.alipay.sofa.rpc.event.Event;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;

/**
 * The REST server sent its response (the throwable is the failure of the call, or null).
 */
public class RestServerSendEvent implements Event {

    private final HttpResponse response;

    private final Throwable    throwable;

    public RestServerSendEvent(HttpRequest request, HttpResponse response, Throwable throwable) {
        this.response = response;
        this.throwable = throwable;
    }

    public HttpResponse getResponse() {
        return response;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
