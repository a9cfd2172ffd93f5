/*
 * Sends RPC calls to a gateway over HTTP. execute runs the registered interceptors and picks a
 * codec for the request; the codec encodes headers and body, sendRpc sends them as a POST or GET
 * through the pooled client, and the same codec decodes the reply into the RpcResponse. Settings
 * made through the fluent setters live in one RpcConfig shared by every call on this instance.
 * crypto and pubKey are also kept in fields, which sendRpc reads to decide whether to encrypt the
 * body. Each execute clears the calling thread's RpcContext when it finishes.
 */
package com.alipay.mobilegw.rpcclient;

import com.alibaba.common.logging.Logger;
import com.alibaba.common.logging.LoggerFactory;
import com.alibaba.fastjson.JSON;
import com.alipay.mobile.common.mpaas_crypto.Client;
import com.alipay.mobilegw.adapterservice.annotation.DataType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RpcClient {
    private String crypto;
    private String pubKey;
    private boolean debuglog;
    private RpcConfig rpcConfig = new RpcConfig();
    private HttpClient httpClient;
    private List<RpcInterceptor> rpcInterceptors = new ArrayList<RpcInterceptor>();
    /**
     * Built when the class initializes and returned by instance(); RpcServiceFactory uses it when
     * no client is given.
     */
    private static RpcClient rpcClient = new RpcClient();

    private static final Logger logger = LoggerFactory.getLogger(RpcClient.class);
    
    public static RpcClient instance() {
        return rpcClient;
    }

    public RpcClient() {
    	try {
			PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
			// Up to 2000 connections, and a single route may use all of them, so calls to one
			// gateway URL are not capped below the total.
			connectionManager.setMaxTotal(2000);
			connectionManager.setDefaultMaxPerRoute(2000);
			DefaultHttpClient disableRedirectClient = new DefaultHttpClient(connectionManager);
			// Redirects are never followed: a 3xx reply comes back as-is and sendRpc rejects it by
			// its status, with 304 getting its own message.
			disableRedirectClient.setRedirectStrategy(new RedirectStrategy() {	
				@Override
				public HttpUriRequest getRedirect(HttpRequest httprequest, HttpResponse httpresponse, HttpContext httpcontext)
						throws ProtocolException {
					return null;
				}    		
				@Override
				public boolean isRedirected(HttpRequest httprequest, HttpResponse httpresponse, HttpContext httpcontext)
		        		throws ProtocolException {
					return false;
				}
			});
			httpClient = disableRedirectClient;

			SSLContext ctx = SSLContext.getInstance("SSL");
			// default trust managers: server certificates are verified
			ctx.init(null, null, null);
			SSLSocketFactory ssf = new SSLSocketFactory(ctx);
			SchemeRegistry registry = httpClient.getConnectionManager().getSchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", ssf, 443));
		} catch (Exception e) {
			logger.error("", e);
		}
    }

    public RpcClient gateway(String url) {
        this.rpcConfig.setGatewayURL(url);
        return this;
    }

    public RpcClient setSignSetting(String appKey, String appSecret) {
        rpcConfig.setAppKey(appKey);
        rpcConfig.setAppSecret(appSecret);
        return this;
    }

    public RpcClient setLanguage(String language) {
        rpcConfig.setLanguage(language);
        return this;
    }

    /**
     * Kept here for sendRpc and in rpcConfig for the codecs; sendRpc recognises ecc, rsa and gm,
     * matched without regard to case.
     */
    public RpcClient setCrypto(String crypto) {
        this.crypto = crypto;
        rpcConfig.setCrypto(crypto);
        return this;
    }

    /**
     * A non-null key switches POST bodies to the encrypted frame built in sendRpc; GET requests
     * are never encrypted.
     */
    public RpcClient setPubKey(String pubKey) {
        this.pubKey = pubKey;
        rpcConfig.setPubKey(pubKey);
        return this;
    }

    public RpcClient debuglog(boolean debuglog) {
        this.debuglog = debuglog;
        return this;
    }

    public RpcClient setHeaders(Map<String,String> headers) {
        this.rpcConfig.setHeaders(headers);
        return this;
    }

    public RpcClient addInterceptor(RpcInterceptor rpcInterceptor) {
        rpcInterceptors.add(rpcInterceptor);
        return this;
    }

    public DefaultHttpClient getHttpClient() {
        return (DefaultHttpClient) httpClient;
    }

    public RpcResponse execute(RpcRequest rpcRequest) {
        try {
            RpcResponse rpcResponse = null;
            // The first interceptor whose beforeExecute returns non-null supplies the response;
            // the remaining beforeExecute hooks and the network call are then skipped.
            for (RpcInterceptor rpcInterceptor : rpcInterceptors )
                if ( rpcResponse == null )
                    rpcResponse = rpcInterceptor.beforeExecute(rpcRequest);

            if ( rpcResponse == null )
                rpcResponse = execute0(rpcRequest);

            // Every afterExecute runs in order, each receiving and possibly replacing the previous
            // result, even when the response was short-circuited.
            for (RpcInterceptor rpcInterceptor : rpcInterceptors )
                rpcResponse = rpcInterceptor.afterExecute(rpcRequest, rpcResponse);

            return rpcResponse;
        } catch ( Exception e ) {
            logger.error("rpc execute error", e);
            // An RpcException is rethrown as a new instance with the same status, memo and tips.
            // Any other failure is logged and becomes a null result, which RpcDynamicProxy turns
            // into status 5000.
            if (e instanceof RpcException) {
                RpcException rpcException = (RpcException) e;
                throw new RpcException(rpcException.getResultStatus(), rpcException.getMemo(), rpcException.getTips());
            }
            return null;
        } finally {
            // Runs on success and failure alike, so values put in RpcContext before a call do not
            // survive it on this thread.
            RpcContext.clear();
        }
    }

    protected RpcResponse execute0(RpcRequest rpcRequest) throws Exception {
        RpcProtocolCodec codec;
        // GET takes precedence: a GET request uses RpcGetCodec even if it is version 2 or
        // protobuf; otherwise isVersion2 chooses between RpcV2Codec and RpcV1Codec.
        if ( rpcRequest.isUseHttpGet() )
            codec = new RpcGetCodec();
        else if (rpcRequest.isVersion2())
            codec = new RpcV2Codec();
        else
            codec = new RpcV1Codec();
        // The codec returns {headers map, body}, where the body is a byte array for POST and a
        // query string for GET. The same codec instance then fills rpcResponse in place.
        Object[] encodeArgs = codec.encode(rpcRequest, rpcConfig);
        RpcResponse rpcResponse = sendRpc(rpcConfig, rpcRequest.isUseHttpGet(), encodeArgs);
        codec.decode(rpcRequest, rpcResponse, rpcConfig);
        return rpcResponse;
    }

    protected RpcResponse sendRpc(RpcConfig rpcConfig, boolean httpGet, Object[] args) throws Exception {
        HttpUriRequest httpRequest = null;
        Client client = null;
        byte[] secKey = null;
        Map<String, String> rpcHeaders = (Map<String, String>) args[0];
        // Stays -1 unless encryption is set up; client and secKey also stay null for GET, which is
        // why the reply is only decrypted when httpGet is false.
        int cryptoType = -1;
        if ( httpGet ) {
            httpRequest = new HttpGet(rpcConfig.getGatewayURL()+"?"+args[1]);
        } else {
            byte[] rpcBody = (byte[]) args[1];
            httpRequest = new HttpPost(rpcConfig.getGatewayURL());
            client = new Client();

            if ( pubKey != null ) {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                // Each algorithm passes the key in a different init argument and writes its own
                // one-byte marker first. An unknown crypto name or a failed init ends the call
                // with an exception.
                if ("ecc".equalsIgnoreCase(crypto) && client.init(null, pubKey, null)) {
                    cryptoType = Client.CT_ecc_aes;
                    byteOut.write(ByteArrayUtil.byteToByteArray(2));
                } else if ("rsa".equalsIgnoreCase(crypto) && client.init(pubKey, null, null)) {
                    cryptoType = Client.CT_rsa_aes;
                    byteOut.write(ByteArrayUtil.byteToByteArray(1));
                } else if ("gm".equalsIgnoreCase(crypto) && client.init(null, null, pubKey)) {
                    cryptoType = Client.CT_sm2_sm4;
                    byteOut.write(ByteArrayUtil.byteToByteArray(3));
                } else {
                    throw new RuntimeException("init encrypt client error! " + client.error());
                }

                // An existing Content-Encoding, such as the gzip set by RpcV1Codec, marks the body
                // as already compressed; otherwise the body is gzipped here, so the encrypted
                // payload is always compressed. Either way the header becomes mgss.
                if ( rpcHeaders.remove("Content-Encoding" ) == null )
                    rpcBody = GZipUtils.gZip(rpcBody); //未压缩的数据先压缩
                rpcHeaders.put("Content-Encoding", "mgss");

                // encode yields three arrays: index 0 is kept as secKey to decrypt the reply,
                // index 2 is sent as the key block and index 1 as the data block.
                byte [][] encodeData = client.encode("1234567890123456".getBytes(), rpcBody, cryptoType);
                if ( encodeData != null ) {
                    secKey = encodeData[0];
                    byte[] secDataSend = encodeData[1];
                    byte[] secKeySend = encodeData[2];
                    // Frame after the marker: key length, key bytes, a single byte 1, data length,
                    // data bytes.
                    byteOut.write(ByteArrayUtil.mediumToByteArray(secKeySend.length));
                    byteOut.write(secKeySend);
                    byteOut.write(ByteArrayUtil.byteToByteArray(1));
                    byteOut.write(ByteArrayUtil.mediumToByteArray(secDataSend.length));
                    byteOut.write(secDataSend);
                    rpcBody = byteOut.toByteArray();
                    byteOut.close();
                } else {
                    throw new RuntimeException("encrypt error! " + client.error());
                }
            }
            ((HttpPost) httpRequest).setEntity(new ByteArrayEntity(rpcBody));
        }

        for (Map.Entry<String,String> header : rpcHeaders.entrySet()) {
        	//use for test!
        	if (debuglog) {
        		logger.warn("request header key=" + header.getKey() + ", value=" + header.getValue()); 
            }       
            httpRequest.addHeader(new BasicHeader(header.getKey(), header.getValue()));
        }     
        HttpResponse response = httpClient.execute(httpRequest);
        StatusLine statusLine = response.getStatusLine();
        if (debuglog) {
        	//use for test!
            for (Header h: response.getAllHeaders()) {
                logger.warn("response header key=" + h.getName() + ", value=" + h.getValue());
            }
        }

        int status = statusLine.getStatusCode();
        // Non-200 bodies are drained before throwing so the pooled connection can be reused.
        if ( status != 200 )
            EntityUtils.consume(response.getEntity());
        if (status == 304)
            throw new RuntimeException("this rpc client can't support etag!");

        if ( status != 200 )
            throw new RuntimeException("rpc call error, http status is :" + status);

        RpcResponse rpcResponse = new RpcResponse();
        Map<String, String> respHeaders = new HashMap<String, String>();
        for (Header h: response.getAllHeaders()) {
            respHeaders.put(h.getName(), h.getValue());
        }

        byte[] respBody = IOUtils.toByteArray(response.getEntity().getContent());
        // Only a non-empty POST reply under encryption is decrypted with this request's secKey and
        // cryptoType and then gunzipped; any other reply reaches the codec unchanged.
        if ( !httpGet && pubKey != null && respBody != null && respBody.length != 0) {
            byte[] decodeData = client.decode(secKey, respBody, cryptoType);
            respBody = GZipUtils.unGZip(decodeData);
        }

        rpcResponse.setRespHeaders(respHeaders);
        rpcResponse.setHeaders(response.getAllHeaders());
        rpcResponse.setData(respBody);
        return rpcResponse;
    }

    public String execute(String operationType, String requestData) {
        return execute(operationType, requestData, new HashMap<String, String>());
    }

    /**
     * requestData must be a JSON array whose items become the arguments, e.g. [1,"a"] gives args
     * {1, "a"}. The request is always version 2 with signing. A ctx entry httpGet=true (any case)
     * switches to GET. Any failure, including an RpcException or a null response, is logged and
     * yields null.
     */
    public String execute(String operationType, String requestData, Map<String, String> ctx) {
        try {
            RpcRequest rpcRequest = new RpcRequest();
            rpcRequest.setRpcVersion(2);
            rpcRequest.setSignCheck(true);
            rpcRequest.setReturnType(Object.class);
            rpcRequest.setDataType(DataType.Type.JSON);
            rpcRequest.setOperationType(operationType);
            rpcRequest.setArgs(JSON.parseArray(requestData).toArray());
            rpcRequest.setUseHttpGet(Boolean.parseBoolean(ctx.get("httpGet")));

            RpcResponse rpcResponse = execute(rpcRequest);
            return JSON.toJSONString(rpcResponse.getResultObject());
        } catch (Exception e) {
            logger.error("execute error", e);
        }
        return null;
    }
}
