/*
 * Stand-in for the RPC framework's triple server interceptor (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.interceptor;

import com.alipay.sofa.rpc.core.request.SofaRequest;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerServiceDefinition;

/**
 * An interceptor of the triple (gRPC) server. It makes the framework's request of the call
 * (service and method name), lets {@link #handleHeaders} fill it from the call's headers, and
 * keeps it in the gRPC context under {@link #SOFA_REQUEST_KEY}, where the service reads it.
 */
public abstract class TripleServerInterceptor implements ServerInterceptor {

    /** The framework's request of the current call. */
    public static final Context.Key<SofaRequest> SOFA_REQUEST_KEY = Context.key("sofaRequest");

    protected final ServerServiceDefinition      serverServiceDefinition;

    protected TripleServerInterceptor(ServerServiceDefinition serverServiceDefinition) {
        this.serverServiceDefinition = serverServiceDefinition;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers,
                                                                 ServerCallHandler<ReqT, RespT> next) {
        SofaRequest request = SOFA_REQUEST_KEY.get();
        if (request == null) {
            request = new SofaRequest();
            request.setInterfaceName(serverServiceDefinition.getServiceDescriptor().getName());
            request.setTargetServiceUniqueName(request.getInterfaceName());
            request.setMethodName(call.getMethodDescriptor().getBareMethodName());
        }
        handleHeaders(headers, request);
        return Contexts.interceptCall(Context.current().withValue(SOFA_REQUEST_KEY, request), call, headers, next);
    }

    /** Takes what the interceptor needs from the call's headers into the request. */
    protected abstract void handleHeaders(Metadata headers, SofaRequest request);
}
