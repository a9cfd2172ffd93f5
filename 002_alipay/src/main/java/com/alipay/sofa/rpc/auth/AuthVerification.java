/*
 * Decides whether an incoming request carries a valid identity token, using a dynamically
 * registered config, a per-token cache and an HTTP verifier. identify reads the
 * "auth_identity_token" request property and checks the cache first. It calls the verifier and
 * stores the answer only when the cached entry resolves no status. parseIdentityStatus maps the
 * verifier status to IGNORE, REJECT or SUCCESS, and SUCCESS also needs an unexpired exp claim. One
 * instance is shared through a holder class, and the config must exist before the cache is built
 * from it.
 */
package com.alipay.sofa.rpc.auth;

import com.alipay.sofa.rpc.cache.ProviderAuthIdentityCache;
import com.alipay.sofa.rpc.config.DrmProviderAuthIdentityConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.mist.MistHttpHandler;
import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.IdentifyResult;
import com.alipay.sofa.rpc.model.provider.IdentifyStatusEnum;
import com.alipay.sofa.rpc.model.provider.mist.AuthIdentity;
import com.alipay.sofa.rpc.utils.DrmRegisterUtils;
import com.alipay.sofa.rpc.utils.TimeUtils;
import com.google.common.base.Strings;

/**
 * rpc auth 校验逻辑，使用 mist 的能力获取身份标识校验
 *
 */
public class AuthVerification {

    private static final Logger             LOGGER                     = LoggerFactory
                                                                           .getLogger(AuthVerification.class);

    /**
     * Field initializers run before the constructor body, so this config already exists when the
     * constructor hands it to the cache.
     */
    private final DrmProviderAuthIdentityConfig drmProviderAuthIdentityConfig = registerDrmResource();

    private final ProviderAuthIdentityCache providerAuthIdentityCache;

    private final MistHttpHandler           mistHttpHandler;

    private AuthVerification() {
        mistHttpHandler = new MistHttpHandler();
        providerAuthIdentityCache = new ProviderAuthIdentityCache(drmProviderAuthIdentityConfig);
    }

    public static AuthVerification getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    public boolean isIdentify() {
        return drmProviderAuthIdentityConfig != null && drmProviderAuthIdentityConfig.isEnabledBoolean();
    }

    /**
     * 调用 mist 获取相应的身份标识
     *
     * @param sofaRequest sofa request information
     * @return identityResult
     * @see IdentifyStatusEnum
     */
    public IdentifyResult identify(SofaRequest sofaRequest) {
        IdentifyResult identifyResult = new IdentifyResult();
        try {
            if (!isIdentify()) {
                return identifyResult.setStatus(IdentifyStatusEnum.IGNORE);
            }
            Object tokenObj = sofaRequest.getRequestProp("auth_identity_token");
            // With identification enabled, a missing or empty token is rejected outright.
            if (tokenObj != null && !Strings.isNullOrEmpty(tokenObj.toString())) {
                String token = tokenObj.toString();
                AuthIdentity authIdentity = providerAuthIdentityCache.getAuthIdentity(token);
                parseIdentityStatus(authIdentity, identifyResult);
                // A resolved cached status skips the remote call; a cache miss or a cached SUCCESS
                // whose exp has passed leaves status null and forces a fresh check.
                if (identifyResult.getStatus() != null) {
                    return identifyResult;
                }
                authIdentity = mistHttpHandler.verifyIdentityByMist(token, 0);
                // The fresh answer is stored under this token before it is parsed, so the next
                // request with the same token can be answered from the cache.
                providerAuthIdentityCache.storeAuthIdentity(token, authIdentity);
                parseIdentityStatus(authIdentity, identifyResult);
                // An answer that maps to no status, such as an expired SUCCESS, falls back to
                // IGNORE.
                if (identifyResult.getStatus() == null) {
                    identifyResult.setStatus(IdentifyStatusEnum.IGNORE);
                }
            } else {
                return identifyResult.setStatus(IdentifyStatusEnum.REJECT);
            }
        } catch (Throwable throwable) {
            // Any exception is only logged, and the result is returned with whatever status was
            // set so far, possibly none.
            LOGGER.error("verify token error. ignore this token. rpc auth success.", throwable);
        }
        return identifyResult;
    }

    public boolean isForceAuthIdentify() {
        return drmProviderAuthIdentityConfig.isForceAuthIdentifyBoolean();
    }

    /**
     * The checks run in sequence on one status; an ERROR status maps to IGNORE, FAIL to REJECT,
     * and SUCCESS with a valid exp to SUCCESS plus the app name.
     */
    private void parseIdentityStatus(AuthIdentity authIdentity, IdentifyResult identifyResult) {
        if (authIdentity != null) {
            if (HttpIdentifyStatusEnum.ERROR == authIdentity.getStatus()) {
                identifyResult.setStatus(IdentifyStatusEnum.IGNORE);
            }
            if (HttpIdentifyStatusEnum.FAIL == authIdentity.getStatus()) {
                identifyResult.setStatus(IdentifyStatusEnum.REJECT);
            }
            if (validateExp(authIdentity)) {
                identifyResult.setStatus(IdentifyStatusEnum.SUCCESS);
                identifyResult.setAppName(authIdentity.getIdentity().getAppname());
            }
        }
    }

    /**
     * Exp is compared in seconds and inclusively: with the current time at 1000, an exp of 1000
     * passes and an exp of 999 fails.
     */
    private boolean validateExp(AuthIdentity authIdentity) {
        return authIdentity != null && HttpIdentifyStatusEnum.SUCCESS == authIdentity.getStatus()
               && authIdentity.getJwtSvid() != null && authIdentity.getJwtSvid().getClaims() != null
               && authIdentity.getJwtSvid().getClaims().getExp() >= TimeUtils.getCurrentTimeSeconds();
    }

    private DrmProviderAuthIdentityConfig registerDrmResource() {
        DrmProviderAuthIdentityConfig drmProviderAuthIdentityConfig = new DrmProviderAuthIdentityConfig();
        DrmRegisterUtils.registerDrmResource(drmProviderAuthIdentityConfig);
        return drmProviderAuthIdentityConfig;
    }

    /**
     * The instance is built on first access to this holder class, under the JVM's class
     * initialization; the field is non-final so the test hook can replace it.
     */
    private static class SingletonClassInstance {

        private static AuthVerification INSTANCE = new AuthVerification();
    }

    ProviderAuthIdentityCache getProviderAuthIdentityCache() {
        return providerAuthIdentityCache;
    }

    /**
     * Builds and registers a new config and an empty cache, replacing the shared instance for
     * every later getInstance call.
     */
    static void setInstanceOnlyForTest() {
        SingletonClassInstance.INSTANCE = new AuthVerification();
    }

}
