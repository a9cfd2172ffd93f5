/*
 * Copies the uid from the zone address context attached to the RPC context into the mesh_uid
 * request property on the consumer side, then forwards the call.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;

import org.apache.commons.lang.StringUtils;

/**
 * 路由Filter透传mesh_uid
 * 
 */

@Extension(value = "mesh")
@AutoActive(consumerSide = true)
public class ConsumerMeshFilter extends Filter {


    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {

        //设置 mesh_uid
        RpcInternalContext context = RpcInternalContext.getContext();
        // The zone context is looked up under the _elastic_context attachment key. Without it, the
        // request is forwarded untouched.
        ZoneAddressContext ctx = (ZoneAddressContext) context.getAttachment("_elastic_context");
        if (ctx == null) {
            return invoker.invoke(request);
        }
        // A null, empty or whitespace-only uid adds no property.
        if (StringUtils.isNotBlank(ctx.getUid())) {
            request.addRequestProp("mesh_uid", ctx.getUid());
        }
        return invoker.invoke(request);
    }
}
