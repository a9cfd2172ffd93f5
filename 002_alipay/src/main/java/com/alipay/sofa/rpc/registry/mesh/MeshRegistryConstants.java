/*
 * Resolves a string setting by key, looking first at JVM system properties, then environment
 * variables, then RpcConfigs, and finally falling back to the supplied default. The multi-key
 * overloads try each key in order through the single-key lookup with a null default, so the
 * caller's default is used only after the last key misses. Any exception during lookup also yields
 * the default.
 */
package com.alipay.sofa.rpc.registry.mesh;

import com.alipay.sofa.rpc.common.RpcConfigs;

/**
 * Mesh 模块常量
 */
public class MeshRegistryConstants {

    public static String getStringValue(String systemPropertyKey, String defaultValue) {
        try {
            String value = System.getProperty(systemPropertyKey);
            if (value != null) {
                return value;
            }

            value = System.getenv(systemPropertyKey);
            if (value != null) {
                return value;
            }

            // Reached only when neither a system property nor an environment variable exists, so
            // for example -Dk=a wins over an environment value k=b and over a RpcConfigs entry.
            value = RpcConfigs.getStringValue(systemPropertyKey);

            if (value == null) {
                return defaultValue;
            } else {
                return value;
            }
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    public static String getStringValue(String systemPropertyKey, String systemPropertyAliasKey, String defaultValue) {
        try {
            // A null default here makes a miss on the primary key fall through to the alias key
            // instead of returning early.
            String value = getStringValue(systemPropertyKey, null);
            if (value != null) {
                return value;
            }

            return getStringValue(systemPropertyAliasKey, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * @param systemPropertyOldAliasKey 仅做兼容老的指定
     */
    public static String getStringValue(String systemPropertyKey, String systemPropertyAliasKey,
                                        String systemPropertyOldAliasKey, String defaultValue) {

        try {
            String value = getStringValue(systemPropertyKey, null);
            if (value != null) {
                return value;
            }

            // The old alias key is consulted only when both the primary and the alias keys are
            // absent everywhere.
            value = getStringValue(systemPropertyAliasKey, null);
            if (value != null) {
                return value;
            }

            return getStringValue(systemPropertyOldAliasKey, defaultValue);
        } catch (Exception ignored) {
            return defaultValue;
        }
    }
}
