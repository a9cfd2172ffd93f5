/*
 * Encodes a request as a gzipped, URL-encoded form with operationType and JSON requestData, plus a
 * timestamp and an MD5 signature when signing is on. decode turns a JSON RpcResult reply into the
 * request's return type. RpcGetCodec reuses getNameValuePairs and decode for GET.
 */
package com.alipay.mobilegw.rpcclient;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class RpcV1Codec extends BaseRpcCodec {
    @Override
    public Object[] encode(RpcRequest rpcRequest, RpcConfig rpcConfig) throws Exception {
        Map<String, String> rpcHeaders = super.addBaseHeader(rpcRequest, rpcConfig);
        HttpEntity entity = requestEntity(rpcRequest, rpcConfig.getAppSecret());
        byte[] rpcBody = GZipUtils.gZip(IOUtils.toByteArray(entity.getContent()));
        // Marking the body as gzip also tells RpcClient.sendRpc not to compress it again before
        // encrypting.
        rpcHeaders.put("Content-Encoding", "gzip");
        rpcHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        return new Object[] {rpcHeaders, rpcBody};
    }
    
    private HttpEntity requestEntity(RpcRequest rpcRequest, String appSecret) throws UnsupportedEncodingException {
        List<NameValuePair> parameters = getNameValuePairs(rpcRequest, appSecret);
        return new UrlEncodedFormEntity(parameters, "UTF-8");
    }

    protected List<NameValuePair> getNameValuePairs(RpcRequest rpcRequest, String appSecret) throws UnsupportedEncodingException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("operationType", rpcRequest.getOperationType()));
        // 把请求参数转成json字符串
        String requestData = JSON.toJSONString(rpcRequest.getArgs());
        // Null arguments are sent as an empty JSON array rather than as a serialized null.
        if (rpcRequest.getArgs() == null) {
            requestData = "[]";
        }
        parameters.add(new BasicNameValuePair("requestData", requestData));
        if (rpcRequest.isSignCheck()){
            if(StringUtil.isBlank(appSecret)){
                throw new RuntimeException("请设置appSecret");
            }
            // ts is added before signing so the signature covers it, and sign is added afterwards
            // so it is not part of its own input.
            parameters.add(new BasicNameValuePair("ts", new Date().getTime()+""));
            // md5 签名
            String signContent = SignatureUtil.doSginParameters(parameters, appSecret);
            parameters.add(new BasicNameValuePair("sign", DigestUtils.md5Hex(signContent.getBytes("utf-8"))));
        }
        return parameters;
    }

    @Override
    public void decode(RpcRequest rpcRequest, RpcResponse rpcResponse, RpcConfig rpcConfig) throws Exception {
        byte[] respBody = rpcResponse.getData();
        String jsonResult = new String(respBody, "UTF-8");
        // 解析返回的jsonRpcResult
        RpcResult rpcResult = JSON.parseObject(jsonResult, RpcResult.class);
        rpcResponse.setRpcResult(rpcResult);
        // The RpcResult is stored whatever its status. Only status 1000 with a non-null result has
        // that result's text parsed again into the declared generic return type; otherwise the
        // result object stays unset.
        if (rpcResult.getResultStatus() == 1000) {
            if (rpcResult.getResult() != null) {
                Object resultObject = JSON.parseObject(rpcResult.getResult().toString(), rpcRequest.getReturnType());
                rpcResponse.setResultObject(resultObject);
            }
        }
    }
}
