/*
 * A server-side JAX-RS request filter that passes each incoming request context to the tracer
 * adapter, so tracing starts before the resource method runs. A tracing failure is logged and not
 * rethrown.
 */
package com.alipay.sofa.rpc.server.resteasy4;

import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.server.rest.TraceRequestFilter;
import com.alipay.sofa.rpc.tracer.sofatracer.Rest4TracerAdapter;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

/**
 * Filter to trace rest request on server side
 *
 */
@Provider
@Priority(100)
public class Rest4TraceRequestFilter implements ContainerRequestFilter {
    /**
     * The logger is keyed to TraceRequestFilter, so its entries appear under that class name, not
     * this one.
     */
    private static final Logger logger = LoggerFactory.getLogger(TraceRequestFilter.class);

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Catching every Exception keeps a tracing failure from rejecting the request, which goes
        // on through the filter chain.
        try {
            Rest4TracerAdapter.serverFilter(requestContext);
        } catch (Exception e) {
            logger.error(LogCodes.getLog("020090001", "filter", "rest", "server"), e);
        }
    }

}
