/*
 * Works out whether an application runs in local mode, caching the answer per app name, and strips
 * a target RPC address down to its host and port. Local mode is looked up in a fixed order, and
 * the first non-empty value wins: the sofa_runtime_local_mode system property, then the local_mode
 * system property, then the runtime context, then SofaConfigs for the app.
 */
package com.alipay.sofa.rpc.common;

import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.context.RpcRuntimeContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RouteUtil {
    /**
     * Local-mode flags already worked out, by app name. Entries are added but never removed here,
     * so later changes to a property are not seen for an app that is already cached.
     */
    protected static final Map<String, Boolean> app2localMode            = new ConcurrentHashMap<String, Boolean>();
    protected static final String             LOCAL_MODE                 = "local_mode";
    protected static final String RUNTIME_LOCAL_MODE     = "sofa_runtime_local_mode";
    /**
     * Read once when the class loads, with a built-in fallback when the zonemng_zone_url property
     * is unset.
     */
    protected static final String             CONFIG_ZMG_URL             = System
        .getProperty("zonemng_zone_url", "http://zonemng-pool");

    private static final char                   COLON                      = ':';
    private static final char                   QUEST                      = '?';

    /**
     * 第一次调用的时候传入真实的appname,之后直接返回
     *
     * @param appName 应用名字
     * @return 是否为localrun模式
     */
    public static boolean isLocalRunMode(String appName) {
        return getLocalMode(appName);
    }

    /**
     * 获取并缓存应用的localrun模式
     *
     * @param appName 应用名字
     * @return boolean
     */
    private static boolean getLocalMode(String appName) {
        // Empty names return false without touching the cache.
        if (StringUtils.isEmpty(appName)) {
            return false;
        }

        Boolean localModeRet = app2localMode.get(appName);
        if (localModeRet == null) {
            String localMode = System.getProperty(RUNTIME_LOCAL_MODE);
            if (StringUtils.isEmpty(localMode)) {
                localMode = System.getProperty(LOCAL_MODE);
            }
            if (StringUtils.isEmpty(localMode)) {
                localMode = (String) RpcRuntimeContext.get(RUNTIME_LOCAL_MODE);
            }
            if (StringUtils.isEmpty(localMode)) {
                localMode = SofaConfigs.getStringValue(appName, RUNTIME_LOCAL_MODE, null);
            }
            if (StringUtils.isEmpty(localMode)) {
                localModeRet = false;
            } else {
                // Only TRUE in any case, after trimming, enables local mode: " true " gives true,
                // and "yes" gives false.
                localModeRet = "TRUE".equalsIgnoreCase(localMode.trim());
            }
            app2localMode.put(appName, localModeRet);
        }
        return localModeRet;
    }

    public static String getConfigZmgUrl() {
        return CONFIG_ZMG_URL;
    }

    /**
     * 获取 rpc 地址中的域名加端口部分
     * <p>
     * 去掉 recisp|idcrest 之后 intefaceId:port|offset 或者完整的url :port|offset
     *
     * @param targetUrl 目标地址
     * @return pure url
     */
    public static String getPureUrl(String targetUrl) {
        if (StringUtils.isEmpty(targetUrl)) {
            return null;
        }
        /**
         * remove params
         */
        int index;
        if ((index = targetUrl.indexOf(QUEST)) != -1) {
            targetUrl = targetUrl.substring(0, index);
        }

        /**
         * remove prefix
         */
        // 前缀以prefix + region | zone 为例
        index = targetUrl.indexOf(COLON);
        if (index != -1 && targetUrl.charAt(index + 1) == '/') {
            targetUrl = targetUrl.substring(index + 3);
        }

        return targetUrl;
    }
}
