/*
 * Gateway interface whose one call is bound to operation type alipay.client.getRSAKey.
 */
package com.alipay.mobilegw.rpcclient.login;

import com.alipay.mobilegw.adapterservice.annotation.OperationType;

/**
 * 获取Server端公钥
 */
public interface RsaKeyService {

    @OperationType("alipay.client.getRSAKey")
    public RSAKeyResult getRsaKay();
}
