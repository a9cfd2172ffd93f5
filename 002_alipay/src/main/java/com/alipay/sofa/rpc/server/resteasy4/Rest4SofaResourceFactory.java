/*
 * Adapts a single service object to resteasy's ResourceFactory. Every request receives that same
 * instance, so concurrent requests share it. The registration and request-finished callbacks do
 * nothing.
 */
package com.alipay.sofa.rpc.server.resteasy4;

import org.jboss.resteasy.spi.HttpRequest;
import org.jboss.resteasy.spi.HttpResponse;
import org.jboss.resteasy.spi.ResourceFactory;
import org.jboss.resteasy.spi.ResteasyProviderFactory;

/**
 * 持有服务实现对象的资源工厂：每个请求都交出同一个服务对象
 *
 */
public class Rest4SofaResourceFactory implements ResourceFactory {

    private final Object object;

    public Rest4SofaResourceFactory(Object object) {
        this.object = object;
    }

    @Override
    public Class<?> getScannableClass() {
        // Returns the runtime class of the held object rather than any declared interface, and a
        // null object fails here with a NullPointerException.
        return object.getClass();
    }

    @Override
    public void registered(ResteasyProviderFactory factory) {
    }

    @Override
    public Object createResource(HttpRequest request, HttpResponse response, ResteasyProviderFactory factory) {
        // No new instance is made per request, and requestFinished does not release anything.
        return object;
    }

    @Override
    public void requestFinished(HttpRequest request, HttpResponse response, Object resource) {
    }

    @Override
    public void unregistered() {
    }
}
