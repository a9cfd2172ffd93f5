/*
 * Stand-in for the remoting library's invoke context (it can't be had); a plain version written from this project's callers.
 */
package com.alipay.remoting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values of one remoting call.
 */
public class InvokeContext {

    private final Map<String, Object> context = new ConcurrentHashMap<String, Object>();

    public void put(String key, Object value) {
        context.put(key, value);
    }

    public <T> T get(String key) {
        return (T) context.get(key);
    }
}
