/*
 * Stand-in for the RPC framework's provider helper (the framework itself can't be had); a plain version written from this project's callers.
 */
package com.alipay.sofa.rpc.client;

/**
 * Parses provider URLs.
 */
public class ProviderHelper {

    /**
     * Parses {@code [protocol://]host[:port][?k=v&k=v]}: the query parameters become static attributes.
     */
    public static ProviderInfo toProviderInfo(String url) {
        String rest = url.trim();
        int schemeEnd = rest.indexOf("://");
        if (schemeEnd >= 0) {
            rest = rest.substring(schemeEnd + 3);
        }
        String query = null;
        int quest = rest.indexOf('?');
        if (quest >= 0) {
            query = rest.substring(quest + 1);
            rest = rest.substring(0, quest);
        }
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            rest = rest.substring(0, slash);
        }
        String host = rest;
        int port = 0;
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            host = rest.substring(0, colon);
            port = Integer.parseInt(rest.substring(colon + 1));
        }
        ProviderInfo providerInfo = new ProviderInfo(host, port);
        providerInfo.setOriginUrl(url);
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    providerInfo.setStaticAttr(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return providerInfo;
    }
}
