package com.alipay.sofa.rpc.model.consumer;

/**
 * 客户端从 mist 获取的身份：JWT-SVID 及其过期时间（秒）
 *
 */
public class ConsumerIdentity {

    private String jwtSvid;

    /** 过期时间，epoch 秒 */
    private long   exp;

    public String getJwtSvid() {
        return jwtSvid;
    }

    public long getExp() {
        return exp;
    }

    /** mist 签发了 token 即为成功 */
    public boolean isSuccess() {
        return jwtSvid != null && !jwtSvid.isEmpty();
    }
}
