/*
 * Logs a changed config key with its new value at info level, and skips the call entirely when
 * info is disabled.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

public class DrmConfigChangeLogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrmConfigChangeLogUtils.class);

    public static void logChangedEvent(String key, Object newValue) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received config changed event. new {} = {}.", key, newValue);
        }
    }
}
