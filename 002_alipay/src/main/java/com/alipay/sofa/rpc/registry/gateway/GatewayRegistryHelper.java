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
     * The name a provider is published under: the service's unique name, '@', the protocol.
     */
    public static String buildListDataId(ProviderConfig config, String protocol) {
        return RegistryUtils.buildUniqueName(config, protocol);
    }

    /**
     * The provider's URL: protocol://host:port?interface=..&uniqueId=..&appName=..&other parameters,
     * each value URL-encoded. A server with no host gets this host's address.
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
     * Parses a URL made by convertProviderToUrls; its parameters become static attributes.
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
