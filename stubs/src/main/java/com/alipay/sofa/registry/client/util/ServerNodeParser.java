/*
 * Stand-in for the registry client's server-node parser.
 */
package com.alipay.sofa.registry.client.util;

import java.util.Properties;

import com.alipay.sofa.registry.client.provider.DefaultServerNode;
import com.alipay.sofa.registry.client.remoting.ServerNode;

/**
 * Stand-in: parses "host:port[?key=value&amp;...]" into a node; the query becomes its properties.
 */
public class ServerNodeParser {

    /** @throws IllegalArgumentException when the text has no host or no numeric port */
    public static ServerNode parse(String url) {
        String text = url == null ? "" : url.trim();
        Properties properties = new Properties();
        String address = text;
        int q = text.indexOf('?');
        if (q >= 0) {
            address = text.substring(0, q);
            for (String pair : text.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    properties.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        int colon = address.lastIndexOf(':');
        if (colon <= 0 || !NumberUtils.isNumber(address.substring(colon + 1))) {
            throw new IllegalArgumentException("Invalid server node: " + url);
        }
        return new DefaultServerNode(text, address.substring(0, colon),
            NumberUtils.stringToInt(address.substring(colon + 1)), properties);
    }
}
