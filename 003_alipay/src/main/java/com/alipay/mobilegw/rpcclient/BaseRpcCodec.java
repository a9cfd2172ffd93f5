package com.alipay.mobilegw.rpcclient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public abstract class BaseRpcCodec implements RpcProtocolCodec {

    /**
     * build the base headers, then add configured and context headers
     */
    protected Map<String, String> addBaseHeader(RpcRequest rpcRequest, RpcConfig rpcConfig) {
        Map<String, String> rpcHeaders = new HashMap<String, String>();
        rpcHeaders.put("did", rpcConfig.getDid());
        // A new uuid is made on every call unless a configured or context header replaces it.
        rpcHeaders.put("uuid", UUID.randomUUID().toString());
        rpcHeaders.put("accept-language", rpcConfig.getLanguage());
        rpcHeaders.put("appId", rpcConfig.getAppKey());

        // Later puts win. Configured headers can replace did, uuid, accept-language and appId, and
        // context headers replace both. A non-blank biz target host sets Mgw-Forwarded-Host last;
        // a blank one leaves any existing value.
        if (rpcConfig.getHeaders() != null) {
            rpcHeaders.putAll(rpcConfig.getHeaders());
        }

        if (RpcContext.getRequestHeaders() != null) {
            rpcHeaders.putAll(RpcContext.getRequestHeaders());
        }

        if (StringUtils.isNotBlank(rpcRequest.getBizTargetHost())) {
            rpcHeaders.put("Mgw-Forwarded-Host", rpcRequest.getBizTargetHost());
        }

        return rpcHeaders;
    }

}
