package com.alipay.sofa.rpc.api.callback;

/**
 * 用于兼容老的包名
 *
 * @see com.alipay.sofa.rpc.core.invoke.SofaResponseCallback
 */
@Deprecated
public interface SofaResponseCallback extends com.alipay.sofa.rpc.core.invoke.SofaResponseCallback {

}
