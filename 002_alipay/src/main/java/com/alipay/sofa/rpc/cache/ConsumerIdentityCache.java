package com.alipay.sofa.rpc.cache;

import com.alipay.sofa.rpc.auth.IdentityAcquire;
import com.alipay.sofa.rpc.config.DrmConsumerIdentityConfig;
import com.alipay.sofa.rpc.model.consumer.ConsumerIdentity;
import com.alipay.sofa.rpc.schedule.ConsumerIdentityScheduler;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;
import com.alipay.sofa.rpc.utils.TimeUtils;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

/**
 * consumer auth cache
 */
public class ConsumerIdentityCache {

    /**
     * time scheduled thread pool
     */
    private final SofaScheduledExecutorService scheduledExecutorService;

    /**
     * consumer identity config
     */
    private final DrmConsumerIdentityConfig drmConsumerIdentityConfig;

    /**
     * identity cache
     */
    private final AtomicReference<ConsumerIdentity> identityAtomicReference;

    /**
     * identity acquire
     */
    private final IdentityAcquire identityAcquire;

    public ConsumerIdentityCache(IdentityAcquire identityAcquire,
                                 DrmConsumerIdentityConfig drmConsumerIdentityConfig) {
        this.drmConsumerIdentityConfig = drmConsumerIdentityConfig;
        this.identityAcquire = identityAcquire;
        this.identityAtomicReference = new AtomicReference<ConsumerIdentity>();
        // A single worker thread runs the refresh tasks; the second argument bounds how many tasks
        // may be queued.
        scheduledExecutorService = new SofaScheduledExecutorService(1, drmConsumerIdentityConfig
            .getTokenScheduledMaxQueueSize(), getClass().getSimpleName());
    }

    /**
     * Cache identity boolean.
     *
     * @param cacheIdentity the original identity
     * @param authIdentity  the new identity
     * @return the boolean
     */
    public boolean cacheIdentity(ConsumerIdentity cacheIdentity, ConsumerIdentity authIdentity) {
        // The result is in milliseconds, while getExp() is in epoch seconds.
        long bufferTime = calculateBufferTime(authIdentity.getExp());
        // if auth failed, the exp range < token.min.alive.time.buffer.mills, The calculation result < 0
        if (bufferTime <= 0L) {
            return false;
        }

        // The swap works only when the cache still holds cacheIdentity (null before the first
        // store). So when several callers replace the same identity, only one wins and schedules a
        // refresh.
        boolean setSuccess = identityAtomicReference.compareAndSet(cacheIdentity, authIdentity);
        if (setSuccess) {
            // set token expire scheduler
            Runnable command = new ConsumerIdentityScheduler(this, identityAcquire, drmConsumerIdentityConfig,
                scheduledExecutorService);
            scheduledExecutorService.schedule(command, bufferTime);
            return true;
        }
        return false;
    }

    /**
     * Gets identity.
     *
     * @return the identity
     */
    public ConsumerIdentity getIdentity() {
        return identityAtomicReference.get();
    }

    /**
     * clear cache
     */
    public void clearIdentity() {
        this.identityAtomicReference.set(null);
    }

    /**
     * calculate the buffer time for the next auth,
     *
     * @param expTime The cache period of the authentication information
     * @return the buffer time for the next auth (millis)
     */
    private long calculateBufferTime(long expTime) {
        long expAliveTime = expTime - TimeUtils.getCurrentTimeSeconds();
        // Expired or expiring now: the zero or negative seconds are returned, so the caller
        // rejects the identity.
        if (expAliveTime <= 0L) {
            return expAliveTime;
        }

        long expAliveTimeMills = expAliveTime * 1000;
        // expire time less than buffer config, return caller
        if (expAliveTimeMills <= drmConsumerIdentityConfig.getTokenMinAliveTimeBuffer()) {
            return -1L;
        } else {
            // Example: 100 s left is 100000 ms. With a percentage of 0.8, this is 80000, giving a
            // 20000 ms delay. If the minimum buffer is 30000, the delay becomes 30000. Fractional
            // milliseconds are truncated.
            long expAliveTimePercentage = BigDecimal.valueOf(expAliveTimeMills)
                .multiply(BigDecimal.valueOf(drmConsumerIdentityConfig.getTokenAliveTimePercentage()))
                .setScale(0, BigDecimal.ROUND_DOWN).longValue();

            long bufferTime = expAliveTimeMills - expAliveTimePercentage;
            // if bufferTime less then [token.min.alive.time.buffer] will use [token.min.alive.time.buffer]
            if (bufferTime < drmConsumerIdentityConfig.getTokenMinAliveTimeBuffer()) {
                return drmConsumerIdentityConfig.getTokenMinAliveTimeBuffer();
            }
            return bufferTime;
        }
    }
}
