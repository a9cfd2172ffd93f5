package com.alipay.sofa.rpc.server.tri;

import com.alipay.sofa.rpc.common.AuthConstants;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.interceptor.TripleServerInterceptor;
import com.alipay.sofa.rpc.transport.tri.EnterpriseTripleHeadKeys;

import io.grpc.Metadata;
import io.grpc.Metadata.Key;
import io.grpc.ServerServiceDefinition;

/**
 * Puts the gateway headers of a triple call into the request: the identity token under
 * AuthConstants.REQUEST_PROP_TOKEN_KEY, the signature headers under their own names.
 */
public class EnterpriseServerReqHeaderInterceptor extends TripleServerInterceptor {

    public EnterpriseServerReqHeaderInterceptor(ServerServiceDefinition serverServiceDefinition) {
        super(serverServiceDefinition);
    }

    @Override
    protected void handleHeaders(Metadata headers, SofaRequest request) {
        putHeader(headers, EnterpriseTripleHeadKeys.HEAD_KEY_TOKEN, AuthConstants.REQUEST_PROP_TOKEN_KEY, request);
        putHeader(headers, EnterpriseTripleHeadKeys.HEAD_KEY_AUTHORIZATION, null, request);
        putHeader(headers, EnterpriseTripleHeadKeys.HEAD_KEY_SERVICE, null, request);
        putHeader(headers, EnterpriseTripleHeadKeys.HEAD_KEY_TS, null, request);
        putHeader(headers, EnterpriseTripleHeadKeys.HEAD_KEY_HOST, null, request);
    }

    /**
     * A header that the call does not carry is left out.
     */
    private static void putHeader(Metadata headers, Key<String> key, String propKey, SofaRequest request) {
        String value = headers.get(key);
        if (value != null) {
            request.addRequestProp(propKey == null ? key.name() : propKey, value);
        }
    }
}
