/*
 * Response-side counterpart of the request filter. When attachments are enabled, it records the
 * response length as "_resp_size" in RpcInternalContext. It then reports the response to
 * Rest4TracerAdapter.clientReceived.
 */
package com.alipay.sofa.rpc.transport.resteasy4;

import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.tracer.sofatracer.Rest4TracerAdapter;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(100)
public class Rest4TraceClientResponseFilter implements ClientResponseFilter {

    @Override
    public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext)
                                                                                                  throws IOException {
        if (RpcInternalContext.isAttachmentEnable()) {
            RpcInternalContext context = RpcInternalContext.getContext();
            // getLength gives -1 when Content-Length is not set, so "_resp_size" can be -1.
            context
                .setAttachment("_resp_size", responseContext.getLength());
        }
        // There is no try/catch here, so exceptions from the adapter leave the filter.
        Rest4TracerAdapter.clientReceived(responseContext);

    }
}
