/*
 * Attaches a security token to each outgoing request on the consumer side, under the
 * auth_identity_token property, while identity acquisition is active. Every request is then
 * forwarded, with or without the token.
 */
package com.alipay.sofa.rpc.filter;

import com.alipay.sofa.rpc.auth.IdentityAcquire;
import com.alipay.sofa.rpc.common.AuthConstants;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.google.common.base.Strings;

/***
 *
 *   身份认证获取安全token
 *
 */
@Extension(value = "identity")
@AutoActive(consumerSide = true)
public class ConsumerIdentityFilter extends Filter {

    /**
     * This flag is read once when the class loads. When it is false, identityAcquire stays null
     * and the filter only forwards requests.
     */
    private static final boolean MIST_ENABLED = AuthConstants.enabledMist();

    private IdentityAcquire      identityAcquire;

    public ConsumerIdentityFilter(){
        if (MIST_ENABLED) {
            identityAcquire = IdentityAcquire.getInstance();
        }
    }


    @Override
    public SofaResponse invoke(FilterInvoker invoker, SofaRequest request) throws SofaRpcException {
        //是否开启身份认证
        if (identityAcquire != null && identityAcquire.isAcquireIdentity()) {
            String token = identityAcquire.getToken();
            // A null or empty token adds no property, but the call still proceeds.
            if (!Strings.isNullOrEmpty(token)) {
                request.addRequestProp("auth_identity_token", token);
            }
            return invoker.invoke(request);
        }
        return invoker.invoke(request);
    }

}
