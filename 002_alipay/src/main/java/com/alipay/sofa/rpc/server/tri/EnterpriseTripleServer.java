/*
 * Registered as the "tri" extension with override set, this Triple server replaces the parent's
 * interceptor chain. The new chain holds exactly one EnterpriseServerReqHeaderInterceptor, built
 * for the given service definition.
 */
package com.alipay.sofa.rpc.server.tri;

import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.interceptor.TripleServerInterceptor;
import com.alipay.sofa.rpc.server.triple.TripleServer;

import io.grpc.ServerServiceDefinition;

import java.util.ArrayList;
import java.util.List;

@Extension(value = "tri", order = 1, override = true)

public class EnterpriseTripleServer extends TripleServer {

    @Override
    protected List<TripleServerInterceptor> buildInterceptorChain(ServerServiceDefinition serviceDef) {
        // A fresh list per call gives each service definition its own interceptor.
        List<TripleServerInterceptor> interceptorList = new ArrayList<>();
        interceptorList.add(new EnterpriseServerReqHeaderInterceptor(serviceDef));
        return interceptorList;
    }
}
