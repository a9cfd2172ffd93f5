/*
 * Talks HTTP to a local identity sidecar on two paths: consumers fetch a token with a GET, and
 * providers verify a presented token with a JSON POST. The constructor resolves both URLs once and
 * builds one pooled client with fixed timeouts, which both calls share for the object's lifetime.
 * Each call retries in a loop and turns every outcome into a return value, logging failures
 * instead of throwing.
 */
package com.alipay.sofa.rpc.mist;

import com.alipay.sofa.rpc.common.AuthConstants;
import com.alipay.sofa.rpc.common.ConsumerIdentityConstants;
import com.alipay.sofa.rpc.common.ProviderAuthConstants;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.model.consumer.ConsumerIdentity;
import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.mist.AuthIdentity;
import com.alipay.sofa.rpc.utils.TimeUtils;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * mist（身份 sidecar）的 HTTP 客户端：客户端获取 JWT-SVID，服务端校验 JWT-SVID。
 * 地址取环境变量（或系统属性）MIST_IDENTITY_HOST，默认 127.0.0.1:12310。
 *
 */
public class MistHttpHandler {

    private static final Logger       LOGGER = LoggerFactory.getLogger(MistHttpHandler.class);

    private static final Gson         GSON   = new Gson();

    /**
     * Shared by both calls; the pool caps connections at MIST_SOCKET_MAX_TOTAL overall and at
     * MIST_SOCKET_MAX_PER_ROUTE per host.
     */
    private final CloseableHttpClient httpClient;

    private final String              getUrl;

    private final String              postUrl;

    public MistHttpHandler() {
        String host = getSetting(AuthConstants.MIST_IDENTITY_HOST_KEY, AuthConstants.MIST_IDENTITY_HOST);
        // Each endpoint path is also looked up under its own key, so the host and the paths can be
        // overridden separately.
        getUrl = "http://" + host
                 + getSetting(ConsumerIdentityConstants.MIST_IDENTITY_GET_ENDPOINT_KET,
                     ConsumerIdentityConstants.MIST_IDENTITY_GET_ENDPOINT);
        postUrl = "http://" + host
                  + getSetting(ProviderAuthConstants.MIST_IDENTITY_POST_ENDPOINT_KET,
                      ProviderAuthConstants.MIST_IDENTITY_POST_ENDPOINT);
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(AuthConstants.MIST_SOCKET_MAX_TOTAL);
        connectionManager.setDefaultMaxPerRoute(AuthConstants.MIST_SOCKET_MAX_PER_ROUTE);
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(AuthConstants.MIST_CONNECT_TIMEOUT)
            .setConnectionRequestTimeout(AuthConstants.MIST_CONNECTION_REQUEST_TIMEOUT)
            .setSocketTimeout(AuthConstants.MIST_SOCKET_TIMEOUT).build();
        httpClient = HttpClients.custom().setConnectionManager(connectionManager)
            .setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * 从 mist 获取未过期的身份，失败时最多重试 retryMax 次
     *
     * @param retryMax 重试次数
     * @return 身份，获取不到时为 null
     */
    public ConsumerIdentity getEffectiveIdentityFromMist(int retryMax) {
        // Makes retryMax + 1 attempts: retryMax 2 means up to three GETs, and a negative value
        // means none, so null is returned at once.
        for (int i = 0; i <= retryMax; i++) {
            // try-with-resources closes each response, so its connection goes back to the pool
            // before the next attempt.
            try (CloseableHttpResponse response = httpClient.execute(new HttpGet(getUrl))) {
                int status = response.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                ConsumerIdentity identity = status == HttpStatus.SC_OK ? GSON.fromJson(body, ConsumerIdentity.class) : null;
                // A 200 is accepted only if the body reports success and exp, compared in seconds,
                // is still in the future; an expired token counts as a failure and is retried.
                if (identity != null && identity.isSuccess()
                    && identity.getExp() > TimeUtils.getCurrentTimeSeconds()) {
                    return identity;
                }
                LOGGER.warn("get identity from mist failed, status: " + status + ", body: " + body);
            } catch (Exception e) {
                LOGGER.error("get identity from mist failed, url: " + getUrl, e);
            }
        }
        return null;
    }

    /**
     * 由 mist 校验 token：通过为 SUCCESS，被拒绝为 FAIL，调用出错为 ERROR（出错时最多重试 retry 次）
     *
     * @param token JWT-SVID
     * @param retry 重试次数
     * @return 校验结果
     */
    public AuthIdentity verifyIdentityByMist(String token, int retry) {
        JsonObject request = new JsonObject();
        request.addProperty("jwtSvid", token);
        for (int i = 0; i <= retry; i++) {
            // A fresh HttpPost for each attempt, carrying the same JSON body {"jwtSvid": token}.
            HttpPost post = new HttpPost(postUrl);
            post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
            try (CloseableHttpResponse response = httpClient.execute(post)) {
                int status = response.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(response.getEntity(), "UTF-8");
                if (status == HttpStatus.SC_OK) {
                    return GSON.fromJson(body, AuthIdentity.class).setStatus(HttpIdentifyStatusEnum.SUCCESS);
                }
                // Any 4xx means the sidecar refused the token, so FAIL is returned at once without
                // retrying; 5xx and other statuses fall through to the next attempt.
                if (status >= 400 && status < 500) {
                    return new AuthIdentity().setStatus(HttpIdentifyStatusEnum.FAIL);
                }
                LOGGER.warn("verify identity by mist failed, status: " + status + ", body: " + body);
            } catch (Exception e) {
                LOGGER.error("verify identity by mist failed, url: " + postUrl, e);
            }
        }
        // Reached when no attempt got a 200 or a 4xx, for example retry 1 with two 503 replies.
        // ERROR tells callers that the sidecar could not answer, as opposed to FAIL, where it
        // rejected the token.
        return new AuthIdentity().setStatus(HttpIdentifyStatusEnum.ERROR);
    }

    /** 先取环境变量，再取同名系统属性 */
    private static String getSetting(String key, String defaultValue) {
        // An empty environment value counts as unset, so the system property and then the default
        // are tried; with neither set, the default applies.
        String value = System.getenv(key);
        if (Strings.isNullOrEmpty(value)) {
            value = System.getProperty(key);
        }
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }
}
