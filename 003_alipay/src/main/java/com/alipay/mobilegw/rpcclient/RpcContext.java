/*
 * Gives each thread its own map of context values, created on first access, so data can travel
 * along a call chain without parameters. RpcClient.execute clears it after every call.
 */
package com.alipay.mobilegw.rpcclient;

import java.util.HashMap;
import java.util.Map;

/**
 * 在同一个线程中传递一些Context内容
 */
public class RpcContext {
    private static ThreadLocal<Map<Object, Object>> tlmap = new ThreadLocal<Map<Object, Object>>() {
        @Override
        public Map<Object, Object> initialValue() {
            return new HashMap<Object, Object>();
        }
    };

    public static Object get(Object key) {
       return tlmap.get().get(key);
    }

    public static Object put(Object key, Object value) {
       return tlmap.get().put(key, value);
    }

    /**
     * Removes the map rather than emptying it, so the next access starts with a new one.
     */
    public static void clear() {
       tlmap.remove();
    }

    /**
     * Returns the thread's live map, not a copy.
     */
    public static Map<Object, Object> dump() {
        return tlmap.get();
    }

    public static void set(Map<Object,Object> map) {
        tlmap.set(map);
    }

    public static void setRequestHeaders(Map<String, String> requestHeaders) {
       put("request_headers", requestHeaders);
    }

    public static Map<String, String> getRequestHeaders() {
        return (Map<String, String>)get("request_headers");
    }
}
