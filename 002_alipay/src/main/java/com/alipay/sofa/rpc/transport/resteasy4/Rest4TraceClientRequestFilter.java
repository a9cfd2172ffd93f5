/*
 * JAX-RS client request filter at priority 100. When attachments are enabled, it stores the
 * request's Content-Length header in the thread's RpcInternalContext as "_req_size". It then
 * passes the request to Rest4TracerAdapter.beforeSend.
 */
package com.alipay.sofa.rpc.transport.resteasy4;

import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.log.LogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.tracer.sofatracer.Rest4TracerAdapter;
import com.alipay.sofa.rpc.transport.rest.TraceClientRequestFilter;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(100)
public class Rest4TraceClientRequestFilter implements ClientRequestFilter {

    /**
     * The logger is named after TraceClientRequestFilter, so entries appear under that class.
     */
    private final static Logger logger = LoggerFactory.getLogger(TraceClientRequestFilter.class);

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        try {
            if (RpcInternalContext.isAttachmentEnable()) {
                RpcInternalContext context = RpcInternalContext.getContext();
                // getHeaderString returns null when the header is absent, and that null is stored
                // as the attachment.
                final String contentLength = requestContext.getHeaderString(HttpHeaders.CONTENT_LENGTH);
                context.setAttachment("_req_size", contentLength);
            }
            Rest4TracerAdapter.beforeSend(requestContext);

        } catch (Exception e) {
            // Any exception, including one from the tracer, is logged and swallowed, so the
            // request is still sent.
            logger.error(LogCodes.getLog("020090001", "filter", "rest", "client"), e);
        }
    }
}
