/*
 * Encodes an RPC call into a header map plus body bytes, and decodes the gateway reply into an
 * RpcResult. encode takes the base headers from BaseRpcCodec, adds the content type and operation
 * type, and serializes the arguments as protobuf or as a JSON array. Only after the body is fixed
 * does it add the optional ts and sign headers, because the signature covers the body. decode
 * reads the status and the URL-encoded Memo and Tips headers. It deserializes the body into the
 * request's return type only when the status is 1000.
 */
package com.alipay.mobilegw.rpcclient;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alipay.mobilegw.adapterservice.annotation.DataType;
import com.alipay.mobilegw.mobileservice.invoke.codec.ProtobufDataCodec;
import com.google.protobuf.MessageLite;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.xfire.util.Base64;

public class RpcV2Codec extends BaseRpcCodec {

	/**
	 * Returns a two-element array, with the header map at index 0 and the body bytes at index 1,
	 * so callers must index it in that order.
	 */
	@Override
	public Object[] encode(RpcRequest rpcRequest, RpcConfig rpcConfig) throws Exception {
		// RPC内部请求header头
		Map<String, String> rpcHeaders = super.addBaseHeader(rpcRequest, rpcConfig);
		
		// RPC内部的请求体内容
		byte[] rpcBody = null;
		
		// set header
		rpcHeaders.put("content-type", rpcRequest.isProtobuf() ? "application/protobuf" : "application/json");
        rpcHeaders.put("operation-type", rpcRequest.getOperationType());
		
        // set body
		if (rpcRequest.isProtobuf()) {
			// In protobuf mode a null argument array gives an empty body, and otherwise only the
			// first argument is serialized.
			if (rpcRequest.getArgs() == null) {
				rpcBody = new byte[0];
			} else if (rpcRequest.getDataType() == DataType.Type.PROTOBUF) {
			    @SuppressWarnings("unchecked")
		        Schema schema = RuntimeSchema.getSchema(rpcRequest.getArgs()[0].getClass());
		        LinkedBuffer linkedBuffer = LinkedBuffer.allocate();
		        try {
		        	rpcBody = ProtobufIOUtil.toByteArray(rpcRequest.getArgs()[0], schema, linkedBuffer);
		        } finally {
		        	// The clear runs in finally, so the buffer is reset even when serialization
		        	// throws.
		        	linkedBuffer.clear();
		        }
			} else {
				// Any protobuf request whose data type is not PROTOBUF expects a generated
				// MessageLite here, and any other type fails the cast with ClassCastException.
				rpcBody = ((MessageLite)rpcRequest.getArgs()[0]).toByteArray();
			}
		} else {
			// In JSON mode every argument goes into one JSON array, so args {"a", 1} become
			// ["a",1] and null args become [].
			List<Object> args = (rpcRequest.getArgs() == null ? new ArrayList<Object>() : Arrays.asList(rpcRequest.getArgs()));
			rpcBody = JSON.toJSONBytes(args);
		}
		this.addRpcV2SignCheck(rpcRequest, rpcHeaders, rpcBody, rpcConfig.getAppSecret());
		return new Object[]{ rpcHeaders, rpcBody };
	}
	
	@Override
	public void decode(RpcRequest rpcRequest, RpcResponse rpcResponse, RpcConfig rpcConfig) throws Exception {
		// 解析rpc内部的返回结果，并且设置到resp中
		Map<String, String> respHeaders = rpcResponse.getRespHeaders();
		byte[] respBody = rpcResponse.getData();
		
		RpcResult rpcResult = new RpcResult();
		// The Result-Status header is required and must be numeric, otherwise parseInt throws and
		// decoding stops before any result is set.
		rpcResult.setResultStatus(Integer.parseInt(respHeaders.get("Result-Status")));
		if (respHeaders.containsKey("Memo")) {
		    // Memo and Tips arrive URL-encoded and are decoded as UTF-8.
		    rpcResult.setMemo(URLDecoder.decode(respHeaders.get("Memo"), "UTF-8"));	
		}
		if (respHeaders.containsKey("Tips")) {
			rpcResult.setTips(URLDecoder.decode(respHeaders.get("Tips"), "UTF-8"));
		}
		
		// Only status 1000 produces a result object; any other status leaves the result null and
		// keeps just the status, memo and tips.
		if (rpcResult.getResultStatus() == 1000) {
			Object result = null;
			if (rpcRequest.isProtobuf()) {
				ProtobufDataCodec codec = new ProtobufDataCodec();
				result = codec.deserialize(respBody, new Type[] { rpcRequest.getReturnType() });
			} else {
				String jsonResult = new String(respBody, "UTF-8");
				// A blank body yields a null result rather than a JSON parse error.
				if (StringUtil.isNotBlank(jsonResult)) {
					result = JSON.parseObject(jsonResult, rpcRequest.getReturnType());
				}
			}
			rpcResult.setResult(result);
			rpcResponse.setResultObject(result);
		}
		
		// The RpcResult is attached whatever the status, so callers can inspect failures through
		// it.
		rpcResponse.setRpcResult(rpcResult);
	}
	
	/**
	 * 增加RPC验签，<br>
	 * sign的生成规则如下：<br>
	 * md5Hex([appSecret&Operation-Type=xxxxx&Request-Data=Base64(body)&Ts=时间戳])
	 * 
	 * @throws IOException
	 */
	private void addRpcV2SignCheck(RpcRequest rpcRequest, Map<String, String> rpcHeaders, byte[] body, String appSecret) throws IOException {
		// Signing happens only when the request asks for it, and a blank secret throws before the
		// ts or sign header is added.
		if (rpcRequest.isSignCheck()) {
			if (StringUtil.isBlank(appSecret)) {
				throw new RuntimeException("请设置appSecret");
			}
			// The same millisecond timestamp goes into the ts header and the signed string, so the
			// receiver can rebuild the exact input.
			String ts = System.currentTimeMillis() + "";
			rpcHeaders.put("ts", ts);
			
			StringBuilder content = new StringBuilder();
			content.append(appSecret);
			content.append("&Operation-Type=").append(rpcRequest.getOperationType());
			content.append("&Request-Data=").append(Base64.encode(body));
			content.append("&Ts=").append(ts);
	
			// For example, secret s, operation a.b, body [] (Base64 W10=) and ts 1 give md5Hex of
			// "s&Operation-Type=a.b&Request-Data=W10=&Ts=1" as the sign header.
			rpcHeaders.put("sign", DigestUtils.md5Hex(content.toString()));
		}
	}
}
