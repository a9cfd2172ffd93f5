/*
 * Holds gRPC ASCII metadata keys for gateway headers, plus a cache that builds keys by name.
 */
package com.alipay.sofa.rpc.transport.tri;

import io.grpc.Metadata;
import io.grpc.Metadata.Key;

import java.util.concurrent.ConcurrentHashMap;

import static io.grpc.Metadata.ASCII_STRING_MARSHALLER;

public class EnterpriseTripleHeadKeys {

    /**
     * Shared by all threads; it gains one entry per distinct name and nothing removes entries.
     */
    protected static ConcurrentHashMap<String, Key<String>> keyMap = new ConcurrentHashMap<>();

    /**
     * This key and the service, ts and host keys match the request property names that
     * GatewayHeaderUtil sets.
     */
    public static final Key<String> HEAD_KEY_AUTHORIZATION = Key.of("x-sofagw-authorization", ASCII_STRING_MARSHALLER);

    public static final Key<String> HEAD_KEY_SERVICE = Key.of("service", ASCII_STRING_MARSHALLER);

    public static final Key<String> HEAD_KEY_TS = Key.of("ts", ASCII_STRING_MARSHALLER);

    public static final Key<String> HEAD_KEY_HOST = Key.of("host", ASCII_STRING_MARSHALLER);

    public static final Key<String> HEAD_KEY_TOKEN = Key.of("x-id-token", ASCII_STRING_MARSHALLER);

    /**
     * Looks up the cache first and creates a key only on a miss. If two threads race, putIfAbsent
     * keeps the first stored key, so every caller gets the same instance. Names are cached exactly
     * as given, so "Host" and "host" get separate entries.
     */
    public static Key<String> getKey(String key) {
        Key<String> headKey = keyMap.get(key);
        if (headKey == null) {
            headKey = Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER);
            final Key<String> old = keyMap.putIfAbsent(key, headKey);
            if (old != null) {
                // 在一次并发调用中封装了两次新的key
                headKey = old;
            }
        }
        return headKey;
    }
}
