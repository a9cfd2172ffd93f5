/*
 * Mirrors the identity check's response. The nested JwtSvid, Claims and Identity classes give the
 * paths jwtSvid.claims.exp to the token's expiry and identity.appname to the caller's app. Nested
 * objects that are absent stay null, so reading getJwtSvid().getClaims().getExp() needs both
 * levels present. The status is not part of the response; it is set through the chained setStatus.
 */
package com.alipay.sofa.rpc.model.provider.mist;

import com.alipay.sofa.rpc.model.provider.HttpIdentifyStatusEnum;

/**
 * mist 校验 token 的应答：校验结果、JWT-SVID 的声明及身份
 *
 */
public class AuthIdentity {

    /** 由调用方按应答设置，不在 JSON 中 */
    private transient HttpIdentifyStatusEnum status;

    private JwtSvid                          jwtSvid;

    private Identity                         identity;

    public HttpIdentifyStatusEnum getStatus() {
        return status;
    }

    public AuthIdentity setStatus(HttpIdentifyStatusEnum status) {
        this.status = status;
        return this;
    }

    public JwtSvid getJwtSvid() {
        return jwtSvid;
    }

    public Identity getIdentity() {
        return identity;
    }

    /**
     * JWT-SVID
     */
    public static class JwtSvid {

        private Claims claims;

        public Claims getClaims() {
            return claims;
        }
    }

    /**
     * JWT 声明
     */
    public static class Claims {

        /** 过期时间，epoch 秒 */
        private long exp;

        public long getExp() {
            return exp;
        }
    }

    /**
     * 身份
     */
    public static class Identity {

        private String appname;

        public String getAppname() {
            return appname;
        }
    }
}
