/*
 * A server-side JAX-RS response filter. When RPC attachments are enabled, it writes the request
 * and response lengths into the thread's internal RPC context, along with the time elapsed since
 * the stored server receive time.
 */
package com.alipay.sofa.rpc.server.resteasy4;

import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Priority(100)
@Provider
public class Rest4TraceResponseFilter implements ContainerResponseFilter {

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext)
            throws IOException {
        if (RpcInternalContext.isAttachmentEnable()) {
            RpcInternalContext context = RpcInternalContext.getContext();
            // JAX-RS reports -1 when a length is unknown, and that value is stored as it is.
            context.setAttachment("_req_size", requestContext.getLength());
            context.setAttachment("_resp_size", responseContext.getLength());
            // Removing the start time consumes it, so the elapse is recorded at most once. If
            // nothing stored it, no elapse is written. For example, start 1000 and now 1035 store
            // 35.
            Long startTime = (Long) context.removeAttachment("_server_receive_time");
            if (startTime != null) {
                context.setAttachment("_impl_elapse", RpcRuntimeContext.now() - startTime);
            }
        }
    }
}
