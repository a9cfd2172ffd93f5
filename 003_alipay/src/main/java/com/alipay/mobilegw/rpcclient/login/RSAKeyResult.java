/*
 * One-field bean; rsaPK stays null until set, and its format is not checked here.
 */
package com.alipay.mobilegw.rpcclient.login;

/**
 * 网关返回的RSA公钥（Base64）
 */
public class RSAKeyResult {
    private String rsaPK;

    public String getRsaPK() {
        return rsaPK;
    }

    public void setRsaPK(String rsaPK) {
        this.rsaPK = rsaPK;
    }
}
