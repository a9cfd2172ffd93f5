/*
 * Reads two auth switches once, when the object is built: for each, a non-empty system property
 * wins, otherwise the environment variable of the same name is used. The getters return these raw
 * strings unchecked, so they may be null or any text. Callers can pass them through
 * getValidatedBoolean to keep only true/false values.
 */
package com.alipay.sofa.rpc.utils;

import com.google.common.base.Strings;

/**
 * auth config
 */
public class AuthConfigUtils {
    /**
     * SOFA_RPC_AUTH_LOG_ENABLED
     */
    private String isLogWhenAuthRuleHit;
    /**
     * SOFA_RPC_FORCE_IDENTIFY_ENABLED
     */
    private String isForceAuthIdentify;

    public AuthConfigUtils(){
        this.isLogWhenAuthRuleHit = isLogWhenAuthRuleHit();
        this.isForceAuthIdentify = isForceAuthIdentify();
    }

    /** 获取是否打印log,true|false **/
    public String getIsLogWhenAuthRuleHit(){ return this.isLogWhenAuthRuleHit;}
    /** 获取是否强制身份校验,true|false **/
    public String getIsForceAuthIdentify(){ return this.isForceAuthIdentify;}

    /**
     * Case is ignored but the input's own casing is kept, so "TRUE" returns "TRUE", while "yes",
     * "" and null all return null.
     */
    public static String getValidatedBoolean(String booleanAsString) {
        if (Boolean.TRUE.toString().equalsIgnoreCase(booleanAsString) || Boolean.FALSE.toString()
                .equalsIgnoreCase(booleanAsString)) {
            return booleanAsString;
        }
        return null;
    }

    /**
     * An empty property counts as unset and falls through to the environment, which may also give
     * null.
     */
    private String isLogWhenAuthRuleHit() {
        String val = System.getProperty("SOFA_RPC_AUTH_LOG_ENABLED");
        if (!Strings.isNullOrEmpty(val)) {
            return val;
        }
        return System.getenv("SOFA_RPC_AUTH_LOG_ENABLED");
    }

    private String isForceAuthIdentify() {
        String val = System.getProperty("SOFA_RPC_FORCE_IDENTIFY_ENABLED");
        if (!Strings.isNullOrEmpty(val)) {
            return val;
        }
        return System.getenv("SOFA_RPC_FORCE_IDENTIFY_ENABLED");
    }

}
