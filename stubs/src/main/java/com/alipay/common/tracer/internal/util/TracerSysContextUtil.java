/*
 * Stand-in for the tracer's system context: penetrating attributes held per thread.
 * Whoever plays the upstream caller sets them with putPenetrateAttribute.
 */
package com.alipay.common.tracer.internal.util;

import java.util.HashMap;
import java.util.Map;

import com.alipay.common.tracer.TracerException;

/**
 * Penetrating attributes of the current thread's call.
 */
public class TracerSysContextUtil {

    private static final ThreadLocal<Map<String, String>> ATTRIBUTES = new ThreadLocal<Map<String, String>>() {
        @Override
        protected Map<String, String> initialValue() {
            return new HashMap<String, String>();
        }
    };

    public static String getPenetrateAttribute(String key) throws TracerException {
        if (key == null) {
            throw new TracerException("attribute key is null");
        }
        return ATTRIBUTES.get().get(key);
    }

    /** Sets (or with null, removes) an attribute of the current thread's call. */
    public static void putPenetrateAttribute(String key, String value) {
        if (value == null) {
            ATTRIBUTES.get().remove(key);
        } else {
            ATTRIBUTES.get().put(key, value);
        }
    }
}
