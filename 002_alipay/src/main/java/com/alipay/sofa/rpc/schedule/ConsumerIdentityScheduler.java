/*
 * Runs one consumer identity refresh. When identity acquisition is switched off, it clears the
 * ConsumerIdentityCache. Otherwise it fetches and refreshes a token, using the configured retry
 * count. A null or empty token makes the task reschedule itself on the given executor after the
 * configured error interval, so retries go on until a token arrives or the switch is turned off.
 * Any throwable is logged and not rethrown.
 */
package com.alipay.sofa.rpc.schedule;

import com.alipay.sofa.rpc.auth.IdentityAcquire;
import com.alipay.sofa.rpc.cache.ConsumerIdentityCache;
import com.alipay.sofa.rpc.config.DrmConsumerIdentityConfig;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;
import com.google.common.base.Strings;

/**
 * consumer identity scheduled
 */
public class ConsumerIdentityScheduler implements Runnable {

    /**
     * Logger for this class
     */
    private final static Logger           LOGGER = LoggerFactory.getLogger(ConsumerIdentityScheduler.class);

    /**
     * consumer identity cache
     */
    private final ConsumerIdentityCache   consumerIdentityCache;

    /**
     * identity acquire
     */
    private final IdentityAcquire         identityAcquire;

    /**
     * consumer identity related config
     */
    private final DrmConsumerIdentityConfig drmConsumerIdentityConfig;

    /**
     * scheduled executor service
     */
    private final SofaScheduledExecutorService scheduledExecutorService;

    public ConsumerIdentityScheduler(ConsumerIdentityCache consumerIdentityCache, IdentityAcquire identityAcquire,
                                     DrmConsumerIdentityConfig drmConsumerIdentityConfig,
                                     SofaScheduledExecutorService scheduledExecutorService) {
        this.consumerIdentityCache = consumerIdentityCache;
        this.identityAcquire = identityAcquire;
        this.drmConsumerIdentityConfig = drmConsumerIdentityConfig;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    @Override
    public void run() {
        try {
            // The switch is checked on every run, so turning it off also stops a pending retry
            // chain: the next run clears the cache and stops without rescheduling.
            if (!identityAcquire.isAcquireIdentity()) {
                //identity switch off, clear cache and return
                consumerIdentityCache.clearIdentity();
                return;
            }
            //when token get fails, schedule this task again
            String token = identityAcquire.getAndRefreshToken(drmConsumerIdentityConfig
                .getTokenGetErrorRetryMaxNum(), true);
            if (Strings.isNullOrEmpty(token)) {
                // The same instance is rescheduled and keeps its collaborators. A non-empty token
                // ends the chain, since nothing else here schedules the task again.
                scheduledExecutorService.schedule(this, drmConsumerIdentityConfig.getTokenGetErrorScheduleInterval());
            }
        } catch (Throwable throwable) {
            // Catching Throwable keeps failures from escaping run. If getAndRefreshToken throws,
            // no reschedule happens for that run.
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_CONSUMER_IDENTITY_REFRESH), throwable);
        }
    }
}
