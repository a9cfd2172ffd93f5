package com.alipay.sofa.rpc.registry.gateway;

import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.common.SystemInfo;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.config.ServerConfig;
import com.alipay.sofa.rpc.registry.utils.RegistryUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds what GatewayRegistry publishes: the name a provider is listed under and its URL, whose
 * parameters carry the provider's attributes.
 */
public class GatewayRegistryHelper {

    private static final String CHARSET = "UTF-8";

    /**
     * 服务发布名：服务唯一名@协议
     */
    public static String buildListDataId(ProviderConfig config, String protocol) {
        return RegistryUtils.buildUniqueName(config, protocol);
    }

    /**
     * 服务地址：protocol://host:port?interface=..&uniqueId=..&appName=..&其它参数，参数值经 URL 编码。
     * server 未配 host 时取本机地址。
     */
    public static String convertProviderToUrls(ProviderConfig config, ServerConfig server) {
        String host = StringUtils.isBlank(server.getHost()) ? SystemInfo.getLocalHost() : server.getHost();
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("interface", config.getInterfaceId());
        if (StringUtils.isNotEmpty(config.getUniqueId())) {
            attrs.put("uniqueId", config.getUniqueId());
        }
        if (StringUtils.isNotEmpty(config.getAppName())) {
            attrs.put("appName", config.getAppName());
        }
        attrs.putAll(config.getParameters());

        StringBuilder url = new StringBuilder();
        url.append(server.getProtocol()).append("://").append(host).append(':').append(server.getPort());
        char separator = '?';
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            url.append(separator).append(entry.getKey()).append('=').append(encode(entry.getValue()));
            separator = '&';
        }
        return url.toString();
    }

    /**
     * 解析 convertProviderToUrls 生成的地址，参数成为静态属性。
     */
    public static ProviderInfo parseProviderInfo(String url) {
        ProviderInfo providerInfo = ProviderHelper.toProviderInfo(url);
        for (Map.Entry<String, String> entry : new HashMap<String, String>(providerInfo.getStaticAttrs()).entrySet()) {
            providerInfo.setStaticAttr(entry.getKey(), decode(entry.getValue()));
        }
        return providerInfo;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
