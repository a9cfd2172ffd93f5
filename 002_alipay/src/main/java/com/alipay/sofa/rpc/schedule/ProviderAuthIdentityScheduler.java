/*
 * Removes a single token from the ProviderAuthIdentityCache when run. Scheduling an instance with
 * a delay therefore drops that token after the delay. Each instance is bound to one token and one
 * cache.
 */
package com.alipay.sofa.rpc.schedule;

import com.alipay.sofa.rpc.cache.ProviderAuthIdentityCache;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

/**
 * provider auth identity scheduler
 */
public class ProviderAuthIdentityScheduler implements Runnable {

    /**
     * Logger for this class
     */
    private final static Logger          LOGGER = LoggerFactory.getLogger(ProviderAuthIdentityScheduler.class);

    /**
     * token
     */
    private final String                 token;

    /**
     * provider auth identity cache
     */
    private final ProviderAuthIdentityCache providerAuthIdentityCache;

    public ProviderAuthIdentityScheduler(String token, ProviderAuthIdentityCache providerAuthIdentityCache) {
        this.token = token;
        this.providerAuthIdentityCache = providerAuthIdentityCache;
    }

    @Override
    public void run() {
        try {
            providerAuthIdentityCache.remove(token);
        } catch (Throwable throwable) {
            // A failed removal is logged with its token and not rethrown, so it does not escape
            // the executing thread.
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_REMOVE_TOKEN_FROM_CACHE, new Object[] { token }),
                throwable);
        }
    }
}
