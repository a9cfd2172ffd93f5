package com.alipay.mobilegw.rpcclient;

import com.alibaba.common.lang.StringUtil;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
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

	@Override
	public Object[] encode(RpcRequest rpcMethod, RpcConfig rpcConfig) throws Exception {
		// RPC内部请求header头
		Map<String, String> rpcHeaders = super.addBaseHeader(rpcMethod, rpcConfig);
		
		// RPC内部的请求体内容
		byte[] rpcBody = null;
		
		// set header
		rpcHeaders.put("content-type", rpcMethod.isProtobuf() ? "application/protobuf" : "application/json");
        rpcHeaders.put("operation-type", rpcMethod.getOperationType());
		
        // set body
		if (rpcMethod.isProtobuf()) {
			byte[] pbDatas = null;
			if (rpcMethod.getArgs() == null) {
				pbDatas = new byte[0];
			} else if (rpcMethod.getDataType() == DataType.Type.PROTOBUF) {
			    @SuppressWarnings("unchecked")
		        Schema schema = RuntimeSchema.getSchema(rpcMethod.getArgs()[0].getClass());
		        LinkedBuffer linkedBuffer = LinkedBuffer.allocate();
		        try {
		        	pbDatas = ProtobufIOUtil.toByteArray(rpcMethod.getArgs()[0], schema, linkedBuffer);
		        } finally {
		        	linkedBuffer.clear();
		        }
			} else {
				pbDatas = ((MessageLite)rpcMethod.getArgs()[0]).toByteArray();
			}
			rpcBody = pbDatas;
		} else {
			List<Object> args = (rpcMethod.getArgs() == null ? new ArrayList<Object>() : Arrays.asList(rpcMethod.getArgs()));
			rpcBody = JSON.toJSONBytes(args, new SerializerFeature[0]);
		}
		this.addRpcV2SignCheck(rpcMethod, rpcHeaders, rpcBody, rpcConfig.getAppSecret());
		return new Object[]{ rpcHeaders, rpcBody };
	}
	
	@Override
	public void decode(RpcRequest rpcMethod, RpcResponse rpcResponse, RpcConfig rpcConfig) throws Exception {
		// 解析rpc内部的返回结果，并且设置到resp中
		Map<String, String> respHeaders = rpcResponse.getRespHeaders();
		byte[] respBody = rpcResponse.getData();
		
		RpcResult rpcResult = new RpcResult();
		rpcResult.setResultStatus(Integer.parseInt(respHeaders.get("Result-Status")));
		if (respHeaders.containsKey("Memo")) {
		    rpcResult.setMemo(URLDecoder.decode(respHeaders.get("Memo"), "UTF-8"));	
		}
		if (respHeaders.containsKey("Tips")) {
			rpcResult.setTips(URLDecoder.decode(respHeaders.get("Tips"), "UTF-8"));
		}
		
		if (rpcResult.getResultStatus() == 1000) {
			Object result = null;
			if (rpcMethod.isProtobuf()) {
				ProtobufDataCodec codec = new ProtobufDataCodec();
				result = codec.deserialize(respBody, new Type[] { rpcMethod.getReturnType() });
			} else {
				String jsonResult = new String(respBody, "UTF-8");
				if (StringUtil.isNotBlank(jsonResult)) {
					result = JSON.parseObject(jsonResult, rpcMethod.getReturnType(), new Feature[0]);
				}
			}
			rpcResult.setResult(result);
			rpcResponse.setResultObject(result);
		}
		
		rpcResponse.setRpcResult(rpcResult);
	}
	
	/**
	 * 增加RPC验签，<br>
	 * sign的生成规则如下：<br>
	 * md5Hex([appSecret&Operation-Type=xxxxx&Request-Data=Base64(body)&Ts=时间戳])
	 * 
	 * @throws IOException
	 */
	private void addRpcV2SignCheck(RpcRequest rpcMethod, Map<String, String> rpcHeaders, byte[] body, String appSecret) throws IOException {
		if (rpcMethod.isSignCheck()) {
			if (StringUtil.isBlank(appSecret)) {
				throw new RuntimeException("请设置appSecret");
			}
			String ts = System.currentTimeMillis() + "";
			rpcHeaders.put("ts", ts);
			
			StringBuilder content = new StringBuilder();
			content.append(appSecret);
			content.append("&Operation-Type=").append(rpcMethod.getOperationType());
			content.append("&Request-Data=").append(Base64.encode(body));
			content.append("&Ts=").append(ts);
	
			rpcHeaders.put("sign", DigestUtils.md5Hex(content.toString()));
		}
	}
}
