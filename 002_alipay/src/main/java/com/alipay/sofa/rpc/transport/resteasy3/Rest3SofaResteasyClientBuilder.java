/*
 * Overrides the builder's factory hook so that it produces Rest3SofaResteasyClient instances. The
 * engine, async executor, cleanup flag, scheduled executor and configuration all pass through as
 * given.
 */
package com.alipay.sofa.rpc.transport.resteasy3;

import com.alipay.sofa.rpc.transport.rest.SofaResteasyClientBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

import org.jboss.resteasy.client.jaxrs.ClientHttpEngine;
import org.jboss.resteasy.client.jaxrs.internal.ClientConfiguration;

public class Rest3SofaResteasyClientBuilder extends SofaResteasyClientBuilder {

    @Override
    protected Rest3SofaResteasyClient createResteasyClient(ClientHttpEngine engine,
                                                           final ExecutorService asyncInvocationExecutor,
                                                           final boolean cleanupExecutor,
                                                           final ScheduledExecutorService scheduledExecutorService,
                                                           final ClientConfiguration config) {
        // Forwards every argument unchanged and in the same order; this builder adds no
        // configuration of its own.
        return new Rest3SofaResteasyClient(
            engine,
            asyncInvocationExecutor,
            cleanupExecutor,
            scheduledExecutorService,
            config
        );
    }
}
