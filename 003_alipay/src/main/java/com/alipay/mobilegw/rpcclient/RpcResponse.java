/*
 * Mutable holder filled through its setters; headers has a setter but no getter, so only
 * respHeaders is readable from outside.
 */
package com.alipay.mobilegw.rpcclient;

import java.util.Map;

import org.apache.http.Header;

/**
 * 响应：网关返回的header、body以及解码后的结果
 */
public class RpcResponse {
    private RpcResult rpcResult;
    private Object resultObject;
    private Map<String, String> respHeaders;
    private Header[] headers;
    /**
     * Raw body bytes, stored and returned as the same array, not copied.
     */
    private byte[] data;

    public RpcResult getRpcResult() {
        return rpcResult;
    }

    public void setRpcResult(RpcResult rpcResult) {
        this.rpcResult = rpcResult;
    }

    public Object getResultObject() {
        return resultObject;
    }

    public void setResultObject(Object resultObject) {
        this.resultObject = resultObject;
    }

    public Map<String, String> getRespHeaders() {
        return respHeaders;
    }

    public void setRespHeaders(Map<String, String> respHeaders) {
        this.respHeaders = respHeaders;
    }

    public void setHeaders(Header[] headers) {
        this.headers = headers;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
