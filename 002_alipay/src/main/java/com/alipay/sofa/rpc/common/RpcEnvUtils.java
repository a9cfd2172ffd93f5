/*
 * Decides whether the process runs in shared mode by comparing the com.alipay.env system property,
 * read once at class load, with the value shared. isNormalMode is the negation.
 */
package com.alipay.sofa.rpc.common;

import com.alipay.sofa.rpc.common.utils.StringUtils;

public class RpcEnvUtils {

    final static String ENV_NAME = System.getProperty(LdcRouteConstants.ENV_NAME);

    /**
     * 是否为shared模式
     *
     * @return boolean
     */
    public static boolean isTelnoNorMode() {
        return isTelnoNorMode(LdcRouteConstants.ANT_CLOUD, andCloudMode());
    }

    /**
     * 是否为非bas部署模式
     *
     * @return boolean
     */
    public static boolean isNormalMode() {
        return !isTelnoNorMode();
    }

    /**
     * 是否为环境变量模式
     *
     * @return boolean cloudmode
     */
    public static boolean isTelnoNorMode(String mode, String expected) {
        return StringUtils.equals(mode, expected);
    }

    /**
     * 环境变量模式
     *
     */
    public static String andCloudMode() {
        // An unset property becomes an empty string, which never equals shared, so the default is
        // normal mode.
        return StringUtils.defaultString(ENV_NAME);
    }
}
