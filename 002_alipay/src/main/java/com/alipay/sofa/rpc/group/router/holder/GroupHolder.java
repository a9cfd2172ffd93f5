/*
 * Reads the local group, default group and labels once, during class initialization, into public
 * static fields used by the router and helper. For each group, the system property wins and the
 * environment variable is read only when the property is null. Labels are collected from
 * environment variables and then from system properties, each filtered by its own prefix.
 */
package com.alipay.sofa.rpc.group.router.holder;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import static com.alipay.sofa.rpc.group.router.constant.Constants.DEFAULT_GROUP_ENV_KEY;
import static com.alipay.sofa.rpc.group.router.constant.Constants.DEFAULT_GROUP_PROPERTY_KEY;
import static com.alipay.sofa.rpc.group.router.constant.Constants.DEV_GROUP_ENV_KEY;
import static com.alipay.sofa.rpc.group.router.constant.Constants.DEV_GROUP_PROPERTY__KEY;
import static com.alipay.sofa.rpc.group.router.constant.Constants.ENV_LABEL_PREFIX;
import static com.alipay.sofa.rpc.group.router.constant.Constants.PROPERTIES_LABEL_PREFIX;

/**
 * 获取当前研发组逻辑
 *
 */
public class GroupHolder {

    /**
     * 获取当前容器的 group
     */
    public static String              DEV_GROUP;

    /**
     * 研发对应的默认的分组
     */
    public static String              DEFAULT_GROUP;

    /**
     * 设置当前容器的 lable
     */
    public static Map<String, String> LABELS;

    static {
        DEV_GROUP = System.getProperty(DEV_GROUP_PROPERTY__KEY);
        // Only null falls back, so an empty property still overrides the environment variable.
        if (DEV_GROUP == null) {
            DEV_GROUP = System.getenv(DEV_GROUP_ENV_KEY);
        }
        DEFAULT_GROUP = System.getProperty(DEFAULT_GROUP_PROPERTY_KEY);
        if (DEFAULT_GROUP == null) {
            DEFAULT_GROUP = System.getenv(DEFAULT_GROUP_ENV_KEY);
        }
        // The two prefixes differ, so no key can come from both loops and overwrite the other.
        Map<String, String> labels = Maps.newHashMap();
        Map<String, String> envs = System.getenv();
        for (Map.Entry<String, String> env : envs.entrySet()) {
            if (env.getKey().startsWith(ENV_LABEL_PREFIX)) {
                labels.put(env.getKey(), env.getValue());
            }
        }
        Properties properties = System.getProperties();
        Set<String> keys = properties.stringPropertyNames();
        for (String key : keys) {
            if (key.startsWith(PROPERTIES_LABEL_PREFIX)) {
                labels.put(key, properties.getProperty(key));
            }
        }
        // Values are read once; later changes to properties or environment are not seen.
        LABELS = labels;
    }

}
