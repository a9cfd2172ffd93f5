/*
 * Supplies the consumer's identity token, kept in a cache and fetched from Mist over HTTP when the
 * cached identity is missing, unsuccessful or expired. One instance is created lazily on the first
 * getInstance call through the holder class. Construction registers the DRM config, builds the
 * cache around it, prefetches a token with the configured retry count and then hands itself to the
 * config.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.sofa.rpc.cache.ConsumerIdentityCache;
import com.alipay.sofa.rpc.config.DrmConsumerIdentityConfig;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.mist.MistHttpHandler;
import com.alipay.sofa.rpc.model.consumer.ConsumerIdentity;
import com.alipay.sofa.rpc.utils.DrmRegisterUtils;
import com.alipay.sofa.rpc.utils.TimeUtils;

/**
 * 获取SVID工具类。
 *
 */
public class IdentityAcquire {

    private static final Logger                LOGGER                       = LoggerFactory
            .getLogger(IdentityAcquire.class);

    /**
     * Field initialisers run in textual order before the constructor body, so this config must
     * exist before the cache that receives it.
     */
    private final DrmConsumerIdentityConfig    drmConsumerIdentityConfig    = registerDrmResource();

    private final ConsumerIdentityCache consumerIdentityCache  = new ConsumerIdentityCache(this, drmConsumerIdentityConfig);

    private final MistHttpHandler mistHttpHandler = new MistHttpHandler();

    /**
     * Prefetching with the configured retry limit lets the first request normally find a cached
     * token; the config gets its back reference only after this prefetch.
     */
    private IdentityAcquire() {
        // 确保首次工作前缓存中有数据
        getAndRefreshToken(drmConsumerIdentityConfig.getTokenGetErrorRetryMaxNum(), false);
        drmConsumerIdentityConfig.setIdentityAcquire(this);
    }

    private static class SingletonClassInstance {
        // 非 final，便于单元测试替换实例
        private static IdentityAcquire INSTANCE = new IdentityAcquire();
    }

    public static IdentityAcquire getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    /**
     * 是否开启身份获取
     *
     * @return 是否开启
     */
    public final boolean isAcquireIdentity() {
        return drmConsumerIdentityConfig != null && drmConsumerIdentityConfig.isEnabledBoolean();
    }

    /**
     * 获取token，缓存无效时从 Mist 重新获取（不重试）
     *
     * @return token值
     */
    public final String getToken() {
        return getAndRefreshToken(0, false);
    }

    /**
     * Returns the cached JWT-SVID while it is valid unless forceRefresh is set; otherwise fetches
     * with mistRetryNum retries. Any Throwable is logged and turns into null, so callers must
     * handle a null token.
     */
    public final String getAndRefreshToken(int mistRetryNum, boolean forceRefresh) {
        try {
            ConsumerIdentity cacheIdentity = consumerIdentityCache.getIdentity();
            if (!forceRefresh && validateIdentity(cacheIdentity)) {
                return cacheIdentity.getJwtSvid();
            }
            ConsumerIdentity identity = getIdentityFromMistAndCache(cacheIdentity, mistRetryNum);
            if (identity == null) {
                return null;
            }
            return identity.getJwtSvid();
        } catch (Throwable throwable) {
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_GET_TOKKEN), throwable);
        }
        return null;
    }

    private ConsumerIdentity getIdentityFromMistAndCache(ConsumerIdentity cacheIdentity, int retryMaxNum) {
        ConsumerIdentity identity = mistHttpHandler.getEffectiveIdentityFromMist(retryMaxNum);
        if (identity == null) {
            return null;
        }
        // The old cached identity is passed along with the new one; the cache is then re-read and
        // its entry preferred when valid, else the freshly fetched identity is returned even
        // though caching did not take effect.
        consumerIdentityCache.cacheIdentity(cacheIdentity, identity);
        // 如果缓存刷新成功，返回缓存
        ConsumerIdentity cacheIdentityNew = consumerIdentityCache.getIdentity();
        if (validateIdentity(cacheIdentityNew)) {
            return cacheIdentityNew;
        }
        // 缓存刷新失败，返回最新获取的
        return identity;
    }

    private DrmConsumerIdentityConfig registerDrmResource() {
        DrmConsumerIdentityConfig drmConsumerIdentityConfig = new DrmConsumerIdentityConfig();
        DrmRegisterUtils.registerDrmResource(drmConsumerIdentityConfig);
        return drmConsumerIdentityConfig;
    }

    private boolean validateIdentity(ConsumerIdentity identity){
        // exp is compared in seconds and must be strictly later than now: exp 1000 at time 999 is
        // valid, at time 1000 it is expired.
        return identity != null && identity.isSuccess() && identity.getExp() > TimeUtils.getCurrentTimeSeconds();
    }

    // 增加包类可见性，仅仅用于单元测试
    static void setInstanceOnlyForTest() {
        // Replaces the singleton with a fresh instance, which repeats the DRM registration and the
        // token prefetch.
        SingletonClassInstance.INSTANCE = new IdentityAcquire();
    }

}
