/*
 * Holds system-property and environment-variable key names and reports whether the JVM runs in the
 * shared environment. Only the env system property is read here.
 */
package com.alipay.routeclient;

import com.alibaba.common.lang.StringUtil;

public class Constants {
    public static final String TELNONOR_SYS_ENV_NAME           = "com.alipay.env";

    public static final String TELNONOR_SYS_INSTANCE_NAME      = "com.alipay.instanceid";

    public static final String TELNONOR_SHARED                 = "shared";

    public static final String TELNONOR_ENV_SERVER_URL_NAME    = "CAFE_ENV_LDC_SERVER_URL";

    public static final String TELNONOR_ENV_TENANT_NAME        = "CAFE_ENV_TENANT_NAME";

    public static final String TELNONOR_ENV_WS_NAME            = "CAFE_ENV_WS_NAME";

    /**
     * True only when the com.alipay.env system property equals "shared", ignoring case; for
     * example "SHARED" matches.
     */
    public static boolean isShared() {
        String env = System.getProperty(TELNONOR_SYS_ENV_NAME);
        return StringUtil.equalsIgnoreCase(env, TELNONOR_SHARED);
    }
}
