/*
 * One-field bean; toString prints UnifyLoginRes[userId=...] with the current value, or null when
 * it was never set.
 */
package com.alipay.mobilegw.rpcclient.unifylogin;

/**
 * 统一登录结果
 */
public class UnifyLoginRes {
    private String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "UnifyLoginRes[userId=" + userId + "]";
    }
}
