package com.alipay.sofa.rpc.model.provider;

/**
 * 调用 mist 校验身份的结果
 *
 */
public enum HttpIdentifyStatusEnum {

    /** 校验通过 */
    SUCCESS,

    /** mist 拒绝了 token */
    FAIL,

    /** 调用 mist 出错 */
    ERROR
}
