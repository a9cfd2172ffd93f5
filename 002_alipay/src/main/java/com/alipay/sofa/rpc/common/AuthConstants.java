/*
 * Holds keys, defaults and connection limits for auth identity requests, the DRM region and app
 * name used when registering auth rules, and enabledMist, which reads the MIST_ENABLE switch. Only
 * the connect timeout is documented as milliseconds.
 */
package com.alipay.sofa.rpc.common;

import com.alipay.sofa.rpc.log.AlipayLogCodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthConstants {

    /**
     * Used only to report failures while enabledMist reads its switch.
     */
    private static final Logger LOGGER                                                = LoggerFactory
                                                                                          .getLogger(AuthConstants.class);

    /**
     * MIST_ENABLE
     */
    public static final String  AUTH_IDENTITY_MIST_ENABLED_KEY                        = "MIST_ENABLE";

    /**
     * auth身份信息
     */
    public static final String  REQUEST_PROP_TOKEN_KEY                                = "auth_identity_token";

    /**
     * connect超时时间(ms)
     */
    public static final int     MIST_CONNECT_TIMEOUT                                  = 100;

    /**
     * MIST_CONNECTION_REQUEST_TIMEOUT
     */
    public static final int     MIST_CONNECTION_REQUEST_TIMEOUT                       = 100;

    /**
     * MIST_SOCKET_TIMEOUT
     */
    public static final int     MIST_SOCKET_TIMEOUT                                   = 300;

    /**
     * MIST_SOCKET_MAX_TOTAL
     */
    public static final int     MIST_SOCKET_MAX_TOTAL                                 = 50;

    /**
     * MIST_SOCKET_MAX_PER_ROUTE
     */
    public static final int     MIST_SOCKET_MAX_PER_ROUTE                             = 50;

    /**
     * MIST_IDENTITY_HOST
     */
    public static final String  MIST_IDENTITY_HOST_KEY                                = "MIST_IDENTITY_HOST";

    /**
     * MIST_IDENTITY_HOST
     */
    public static final String  MIST_IDENTITY_HOST                                    = "127.0.0.1:12310";

    /**
     * REGION
     */
    public static final String  REGION                                                = "sofa";
    
    /**
     * APP_NAME
     */
    public static final String  APP_NAME                                                = "config";

    /**
     * The environment is checked first and a system property second. The MIST_ENABLE variable
     * counts only if it equals true or false, ignoring case, so an unset variable or a value such
     * as yes falls through to the system property of the same name.
     */
    public static boolean enabledMist() {
        try {
            String str = System.getenv(AUTH_IDENTITY_MIST_ENABLED_KEY);
            if (Boolean.TRUE.toString().equalsIgnoreCase(str)
                || Boolean.FALSE.toString().equalsIgnoreCase(str)) {
                return Boolean.parseBoolean(str);
            }
            // Boolean.parseBoolean returns true only for the text true in any case, so an absent
            // property or any other text yields false.
            return Boolean.parseBoolean(System.getProperty(AUTH_IDENTITY_MIST_ENABLED_KEY,
                Boolean.FALSE.toString()));
        } catch (Exception e) {
            // Errors from reading the environment or properties are logged with the
            // ERROR_ENV_ERROR code and treated as disabled.
            LOGGER.error(
                AlipayLogCodes.getLog(AlipayLogCodes.ERROR_ENV_ERROR, AUTH_IDENTITY_MIST_ENABLED_KEY),
                e);
            return false;
        }
    }
}
