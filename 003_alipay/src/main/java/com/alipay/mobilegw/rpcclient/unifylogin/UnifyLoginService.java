package com.alipay.mobilegw.rpcclient.unifylogin;

import com.alipay.mobilegw.adapterservice.annotation.OperationType;

/**
 * 统一登录服务
 *
 */
public interface UnifyLoginService {

    /**
     * 统一登录
     */
    @OperationType("ali.user.gw.unifyLogin")
    public UnifyLoginRes unifyLogin(UnifyLoginReq req);

}
