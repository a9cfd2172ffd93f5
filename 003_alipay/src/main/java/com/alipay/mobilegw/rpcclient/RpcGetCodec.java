/*
 * Sends the same operationType, requestData, ts and sign fields as RpcV1Codec, but URL-encoded as
 * a query string that sendRpc appends after "?" instead of a gzipped form body; decode is
 * inherited.
 */
package com.alipay.mobilegw.rpcclient;

import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RpcGetCodec extends RpcV1Codec {
    @Override
    public Object[] encode(RpcRequest rpcRequest, RpcConfig rpcConfig) throws Exception {
        Map<String, String> rpcHeaders = super.addBaseHeader(rpcRequest, rpcConfig);
        List<NameValuePair> nameValuePairs = getNameValuePairs(rpcRequest, rpcConfig.getAppSecret());
        String query = URLEncodedUtils.format(nameValuePairs, "utf8");
        return new Object[] {rpcHeaders, query};
    }
}
