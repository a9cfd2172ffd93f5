/*
 * Gateway interface whose single login call is bound to operation type alipay.user.login.
 */
package com.alipay.mobilegw.rpcclient.login;

import com.alipay.mobilegw.adapterservice.annotation.OperationType;

/**
 * 用户登录
 */
public interface LoginService {

    @OperationType("alipay.user.login")
    public UserLoginGWResult login(UserLoginGWReq loginReq);
}
