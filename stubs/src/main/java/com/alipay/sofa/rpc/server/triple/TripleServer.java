/*
 * Stand-in for the RPC framework's triple (gRPC) server (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.server.triple;

import com.alipay.sofa.rpc.interceptor.TripleServerInterceptor;
import com.alipay.sofa.rpc.server.Server;

import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The triple server. The stand-in has no network layer: {@link #export} wraps a service in the
 * server's interceptor chain, and the host adds the result to a gRPC server.
 */
public class TripleServer implements Server {

    /** The service as this server exports it, behind its interceptor chain. */
    public ServerServiceDefinition export(ServerServiceDefinition serviceDef) {
        return ServerInterceptors.intercept(serviceDef, buildInterceptorChain(serviceDef));
    }

    /** The interceptors of a service; the stand-in's own chain is empty. */
    protected List<TripleServerInterceptor> buildInterceptorChain(ServerServiceDefinition serviceDef) {
        return new ArrayList<TripleServerInterceptor>();
    }
}
