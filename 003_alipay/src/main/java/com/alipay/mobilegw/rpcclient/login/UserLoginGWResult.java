/*
 * One-field bean whose toString shows the user id, giving UserLoginGWResult[userId=null] before
 * setUserId is called.
 */
package com.alipay.mobilegw.rpcclient.login;

/**
 * 网关登录结果
 */
public class UserLoginGWResult {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "UserLoginGWResult[userId=" + userId + "]";
    }
}
