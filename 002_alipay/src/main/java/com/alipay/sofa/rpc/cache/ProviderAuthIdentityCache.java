/*
 * Caches provider-side authentication results per token in a concurrent map and queues each stored
 * entry's later removal on a single-thread scheduled executor. storeAuthIdentity validates the
 * identity. setAuthIdentity then reserves a slot in totalBufferCount and inserts the identity only
 * if the token is absent. After that, schedule queues a ProviderAuthIdentityScheduler built from
 * the token and this cache. remove is the shared exit path: it decrements the counter only when a
 * mapping was actually removed, which keeps the counter in step with the map.
 */
package com.alipay.sofa.rpc.cache;

import com.alipay.sofa.rpc.config.DrmProviderAuthIdentityConfig;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.mist.AuthIdentity;
import com.alipay.sofa.rpc.schedule.ProviderAuthIdentityScheduler;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;
import com.alipay.sofa.rpc.utils.TimeUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProviderAuthIdentityCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProviderAuthIdentityCache.class);

    private final SofaScheduledExecutorService bufferCleanScheduledExecutorService;

    private final ConcurrentHashMap<String, AuthIdentity> authIdentityMap = new ConcurrentHashMap<String, AuthIdentity>();

    /**
     * Holds the number of cached entries plus any slots reserved by stores still in progress; it
     * is compared against getTotalBufferCount.
     */
    private final AtomicInteger totalBufferCount = new AtomicInteger(0);

    private final DrmProviderAuthIdentityConfig drmProviderAuthIdentityConfig;

    public ProviderAuthIdentityCache(DrmProviderAuthIdentityConfig drmProviderAuthIdentityConfig) {
        this.drmProviderAuthIdentityConfig = drmProviderAuthIdentityConfig;
        this.bufferCleanScheduledExecutorService = new SofaScheduledExecutorService(1,
            drmProviderAuthIdentityConfig.getBufferScheduledMaxQueueSize(), getClass().getSimpleName());
    }

    /**
     * get AuthIdentity thread safe
     *
     * @param token the token
     * @return AuthIdentity
     */
    public AuthIdentity getAuthIdentity(String token) {
        return authIdentityMap.get(token);
    }

    public void remove(String token) {
        // Decrement only when a mapping existed, so removing an absent token, or the same token
        // twice, cannot push the counter below the map size.
        AuthIdentity authIdentity = authIdentityMap.remove(token);
        if (authIdentity != null) {
            totalBufferCount.decrementAndGet();
        }
    }

    /**
     * cache AuthIdentity, AuthIdentity is valid.
     *
     * @param token        the token
     * @param authIdentity AuthIdentity
     */
    public void storeAuthIdentity(String token, AuthIdentity authIdentity) {

        if (!validateAuthIdentity(authIdentity)) {
            return;
        }

        // A false result means either the limit was exceeded or the token was already cached; in
        // both cases no removal is queued for this call.
        boolean result = setAuthIdentity(token, authIdentity);
        if (!result) {
            return;
        }

        // 成功则需要一直缓冲到过期，其他的缓冲自定义时间
        if (authIdentity.getStatus() == HttpIdentifyStatusEnum.SUCCESS) {
            // exp is in epoch seconds and the delay is converted to milliseconds: for example, an
            // exp 30 seconds ahead gives 30 * 1000 = 30000.
            long delay = authIdentity.getJwtSvid().getClaims().getExp() - TimeUtils.getCurrentTimeSeconds();
            schedule(token, delay * 1000L);
        }

        // ERROR and FAIL use configured delays that are passed straight to the executor; any other
        // status is stored without a removal being queued.
        if (authIdentity.getStatus() == HttpIdentifyStatusEnum.ERROR) {
            schedule(token, this.drmProviderAuthIdentityConfig.getErrorBufferTime());
        }

        if (authIdentity.getStatus() == HttpIdentifyStatusEnum.FAIL) {
            schedule(token, this.drmProviderAuthIdentityConfig.getFailBufferTime());
        }
    }

    /**
     * schedule
     *
     * @param token the token
     * @param delay delay
     */
    private void schedule(String token, long delay) {
        try {
            this.bufferCleanScheduledExecutorService.schedule(new ProviderAuthIdentityScheduler(token, this), delay);
        } catch (Throwable throwable) {
            // If the executor throws while scheduling, the entry is removed at once so that none
            // stays cached without a queued removal.
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_SCHEDULED_EXECUTOR), throwable);
            // 防止异常情况下，未纳入定时任务逻辑的 AuthIdentity 一直存在内存
            remove(token);
        }
    }

    /**
     * 设置 AuthIdentity，并增加计数器
     *
     * @param token the token
     * @param authIdentity ths AuthIdentity
     * @return is set success
     */
    private boolean setAuthIdentity(String token, AuthIdentity authIdentity) {
        // 如果缓存数量达到上限，就不再新增
        int threshold = this.drmProviderAuthIdentityConfig.getTotalBufferCount();
        // Incrementing before checking reserves a slot atomically, so concurrent stores cannot all
        // pass the threshold. When it is exceeded, every entry is dropped, each giving back its
        // slot, and this entry is not stored.
        if (this.totalBufferCount.incrementAndGet() > threshold) {
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_CACHE_SIZE_OVER, threshold, token));
            // Give back the slot reserved above before clearing, because this entry will not be
            // inserted.
            this.totalBufferCount.decrementAndGet();

            // 这里简单粗暴的清空来兜底
            for (String key : this.authIdentityMap.keySet()) {
                // Each remove decrements the counter, so after this loop the counter only reflects
                // reservations made by concurrent stores.
                remove(key);
            }

            return false;
        }

        AuthIdentity result = this.authIdentityMap.putIfAbsent(token, authIdentity);

        // 只有初始化值才返回 true，因为怕重复了
        if (result != null) {
            // For a duplicate token the first identity is kept, and the slot reserved for this one
            // is released.
            this.totalBufferCount.decrementAndGet();
        }
        return result == null;
    }

    /**
     * 验证 AuthIdentity 是否合法
     *
     * @param authIdentity AuthIdentity
     * @return true | false
     */
    private boolean validateAuthIdentity(AuthIdentity authIdentity) {
        if (authIdentity == null || authIdentity.getStatus() == null) {
            return false;
        }

        // Non-success results have no expiry to check and are accepted as they are.
        if (authIdentity.getStatus() != HttpIdentifyStatusEnum.SUCCESS) {
            return true;
        }

        // 认证成功时，claims 必须存在且未过期
        if (authIdentity.getJwtSvid() == null || authIdentity.getJwtSvid().getClaims() == null) {
            return false;
        }

        // The comparison is strict, so a token whose exp equals the current second is rejected
        // rather than cached with a zero delay.
        return authIdentity.getJwtSvid().getClaims().getExp() > TimeUtils.getCurrentTimeSeconds();
    }
}
