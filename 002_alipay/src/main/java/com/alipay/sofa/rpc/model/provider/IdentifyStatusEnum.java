package com.alipay.sofa.rpc.model.provider;

/**
 * 服务端身份校验的结论
 *
 */
public enum IdentifyStatusEnum {

    /** 身份可信 */
    SUCCESS,

    /** 身份不可信，拒绝 */
    REJECT,

    /** 无法校验，忽略 */
    IGNORE
}
