/*
 * Extends the RESTEasy resource method invoker only to give back its resource factory typed as
 * Rest4SofaResourceFactory. The constructor passes every argument unchanged to the parent.
 */
package com.alipay.sofa.rpc.server.resteasy4;

import org.jboss.resteasy.core.ResourceMethodInvoker;
import org.jboss.resteasy.spi.InjectorFactory;
import org.jboss.resteasy.spi.ResourceFactory;
import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.jboss.resteasy.spi.metadata.ResourceMethod;

/**
 * 将资源工厂以Rest4SofaResourceFactory类型暴露的ResourceMethodInvoker
 *
 */

public class Rest4SofaResourceMethodInvoker extends ResourceMethodInvoker {

    public Rest4SofaResourceMethodInvoker(ResourceMethod method,
                                          InjectorFactory injector,
                                          ResourceFactory resource,
                                          ResteasyProviderFactory providerFactory) {
        super(method, injector, resource, providerFactory);
    }

    public Rest4SofaResourceFactory getResource() {
        // The cast throws ClassCastException unless the invoker was built with a
        // Rest4SofaResourceFactory, so callers must construct it with one.
        return (Rest4SofaResourceFactory) super.resource;
    }

}
