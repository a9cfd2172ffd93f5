/*
 * Stand-in for the tracer's load-test helper: a call is a load test when its penetrating
 * attribute "mark" is "T".
 */
package com.alipay.common.tracer.util;

import com.alipay.common.tracer.TracerException;
import com.alipay.common.tracer.internal.util.TracerSysContextUtil;

/**
 * Tells whether the current thread's call is load-test traffic.
 */
public class LoadTestUtil {

    public static final String MARK = "mark";

    public static boolean isLoadTestMode() {
        try {
            return "T".equals(TracerSysContextUtil.getPenetrateAttribute(MARK));
        } catch (TracerException e) {
            return false;
        }
    }
}
