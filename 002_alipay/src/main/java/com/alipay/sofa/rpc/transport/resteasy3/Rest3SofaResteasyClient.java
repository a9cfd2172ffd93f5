/*
 * A resteasy client subclass that adds no behavior of its own. Its one constructor hands the
 * engine, async executor, cleanup flag, scheduled executor and configuration straight to
 * ResteasyClientImpl.
 */
package com.alipay.sofa.rpc.transport.resteasy3;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.jboss.resteasy.client.jaxrs.ClientHttpEngine;
import org.jboss.resteasy.client.jaxrs.internal.ClientConfiguration;
import org.jboss.resteasy.client.jaxrs.internal.ResteasyClientImpl;

/**
 * The resteasy client that Rest3SofaResteasyClientBuilder builds.
 */
public class Rest3SofaResteasyClient extends ResteasyClientImpl {

    public Rest3SofaResteasyClient(ClientHttpEngine httpEngine, ExecutorService asyncInvocationExecutor,
                                   boolean cleanupExecutor, ScheduledExecutorService scheduledExecutorService,
                                   ClientConfiguration configuration) {
        // The arguments go in the superclass's own order, so any change to that constructor needs
        // a matching change here.
        super(httpEngine, asyncInvocationExecutor, cleanupExecutor, scheduledExecutorService, configuration);
    }
}
